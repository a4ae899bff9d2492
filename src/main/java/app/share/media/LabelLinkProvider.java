/*
 * Resolves a shareable link for a label by asking the media set service to save a set for it, off
 * the calling thread. resolve emits the label, switches to the io scheduler and runs fetchLink,
 * which fails with NoNetworkException when offline. Otherwise it stores any returned set id on the
 * label and in the label store, then emits the link; a null server result becomes an empty
 * optional.
 */
package app.share.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.sapi.MediaSetService;
import com.gallavio.util.AppLogger;

import app.shared.domain.label.LabelLinkResult;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class LabelLinkProvider implements ShareContentProvider {

    private final Label label;
    private final MediaSetService sapi;
    private final PlatformFeatures network;
    private final Labels labels;


    public LabelLinkProvider(Label label, MediaSetService sapi, PlatformFeatures network, Labels labels) {
        this.label = label;
        this.sapi = sapi;
        this.network = network;
        this.labels = labels;
    }



    /**
     * Network state comes from the platform resources and the label store from the controller
     * singleton, so only the label and the service are chosen by the caller.
     */
    public static LabelLinkProvider create(Label label, MediaSetService sapi) {
        return new LabelLinkProvider(
                label,
                sapi,
                PlatformLocator.getResources(),
                Controller.getInstance().getLabels()
        );
    }


    private void updateSetId(Label label) {
        try {
            // Failures while persisting the set id are logged and swallowed, so the link is still
            // emitted even when the stored label was not updated.
            labels.updateLabelSetId(label);
        } catch (Exception e) {
            AppLogger.error("LabelLinkProvider", () -> "Error updating the label setId", e);
        }
    }


    @Override
    public Single<OptionalValue<String>> resolve() {
        return Single.just(label)
                .observeOn(Schedulers.io())
                .map(this::fetchLink);
    }

    private OptionalValue<String> fetchLink(Label label) throws NoNetworkException {
        //If we don't have the connection, we cannot fetch the link
        if (!network.isNetworkConnected()) {
            throw new NoNetworkException();
        }

        //get the url
        LabelLinkResult result = sapi.saveMediaSetForLabel(label);
        if (result != null) {
            //store the set id returned with the link
            if (result.getSetId() != null) {
                // The set id arrives as a string and is parsed with Long.valueOf; a non-numeric
                // value throws NumberFormatException, which reaches the subscriber as the Single's
                // error.
                label.setSetId(Long.valueOf(result.getSetId()));
                updateSetId(label);
            }
            return OptionalValue.of(result.getLink());
        } else {
            return OptionalValue.<String>empty();
        }
    }
}
