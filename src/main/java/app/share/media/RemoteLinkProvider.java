/*
 * Resolves a shareable link for a list of local media items by creating a remote media set from
 * their server ids. resolve maps the local ids to server guids on the computation scheduler, then
 * switches to io to call the media set service with those guids and the optional name. Any id
 * without a matching guid, or any item not yet uploaded, fails the Single with
 * RemoteContentMismatchException, and being offline fails it with NoNetworkException.
 */
package app.share.media;

import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapisync.sapi.MediaSetService;
import com.gallavio.sapisync.sapi.MediaSetServiceFactory;

import app.db.SourceContext;
import app.shared.domain.label.LabelLinkResult;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class RemoteLinkProvider implements ShareContentProvider {

    private final List<Long> ids;
    private final SourceContext source;
    private final MediaSetService sapi;
    private final PlatformFeatures network;
    private final String name;

    public RemoteLinkProvider(List<Long> ids, SourceContext source, String name, MediaSetService sapi, PlatformFeatures network) {
        this.ids = ids;
        this.source = source;
        this.sapi = sapi;
        this.network = network;
        this.name = name;
    }


    public static RemoteLinkProvider create(List<Long> ids, SourceContext source, String name) {
        return new RemoteLinkProvider(
                ids,
                source,
                name,
                MediaSetServiceFactory.create(source).build(),
                PlatformLocator.getResources()
        );
    }

    private OptionalValue<String> fetchLinks(List<String> guids) throws NoNetworkException {
        //If we don't have the connection, we cannot fetch the link
        if (!network.isNetworkConnected()) {
            throw new NoNetworkException();
        }

        LabelLinkResult mediaSetResult = sapi.saveMediaSetForItems(guids, name);
        // A null service result yields an empty optional rather than an error.
        return mediaSetResult != null ? OptionalValue.of(mediaSetResult.getLink()) : OptionalValue.<String>empty();
    }


    @Override
    public Single<OptionalValue<String>> resolve() {
        return Single.just(ids)
                .observeOn(Schedulers.computation())
                .map(this::fetchRemoteIds)
                .observeOn(Schedulers.io())
                .map(this::fetchLinks);

    }


    private List<String> fetchRemoteIds(final List<Long> ids) throws RemoteContentMismatchException {
        List<String> guids = MediaMetadataUtils.getGuidsByIds(ids, this.source.getTable());
        // A size difference, such as three ids yielding two guids, means the remote set would not
        // match the requested items, so the share fails before any network call.
        if (ids.size() != guids.size()) {
            throw new RemoteContentMismatchException(source.getId(), ids, guids);
        }

        // Even with one guid per id, every item must already be uploaded before the remote set is
        // created.
        if (!MediaMetadataUtils.allUploaded(ids, this.source.getTable())) {

            throw new RemoteContentMismatchException(source.getId(), ids, guids);
        }

        return guids;
    }
}
