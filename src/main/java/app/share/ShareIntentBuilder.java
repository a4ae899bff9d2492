package app.share;

import android.content.Context;
import android.net.Uri;

import app.db.SourceContext;
import app.share.media.LabelLinkProvider;
import app.share.media.RemoteLinkProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.intent.impl.ChooserShareHandler;
import com.gallavio.client.share.intent.impl.ItemsIntentProvider;
import com.gallavio.client.share.intent.impl.ShareIntentProvider;
import com.gallavio.client.share.intent.impl.ShareIntentProvider2;
import com.gallavio.client.share.intent.impl.ShareItemsLoader;
import com.gallavio.client.share.intent.impl.TextIntentProvider;
import com.gallavio.client.source.Label;
import com.gallavio.sapisync.sapi.MediaSetService;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the content to share and hands it to the chooser share handler.
 */
public class ShareIntentBuilder {


    private final Context context;
    private final Controller controller;
    private ShareIntentProvider chooser;

    private ShareIntentBuilder(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;

    }

    public static ShareIntentBuilder create(Context context, Controller controller) {
        return new ShareIntentBuilder(context, controller);
    }

    /**
     * Share a link to the given items, without a name
     */
    public ShareIntentBuilder withMediaIds(List<Long> ids, SourceContext source) {
        // A null name is passed through to the remote media set request.
        withMediaIdsAndName(ids, source, null);

        return this;
    }

    /**
     * Share 1 item
     */
    public ShareIntentBuilder withContentId(Long id, SourceContext source) {
        withContentIds(Arrays.asList(id), source);
        return this;
    }

    /**
     * Share the content of the given items
     */
    public ShareIntentBuilder withContentIds(List<Long> ids, SourceContext source) {
        // Items are loaded right here, when the builder method is called, not later in build.
        chooser = ItemsIntentProvider.create(
                new ShareItemsLoader(ids, source, context, controller.getPlatformHelper()).loadItems()
        );

        return this;
    }


    /**
     * Allow to share the content of one uri
     */
    public ShareIntentBuilder withUri(Uri uri) {
        // Each with method replaces the previous provider; only the last one called takes effect.
        chooser = ShareIntentProvider2.Companion.create(uri, context);
        return this;
    }


    /**
     * Share a link to a remote media set created for the items, with the given name
     */
    public ShareIntentBuilder withMediaIdsAndName(List<Long> ids, SourceContext source, String name) {
        chooser = TextIntentProvider.create(RemoteLinkProvider.create(ids, source, name), context);
        return this;
    }


    /**
     * Share a link to the label; the label's set id is stored when the server returns one
     */
    public ShareIntentBuilder withLabel(Label label, MediaSetService sapi) {
        chooser = TextIntentProvider.create(LabelLinkProvider.create(label, sapi), context);
        return this;
    }

    /**
     * Requires one of the with methods first, otherwise the handler gets a null provider. Returns
     * the disposable of the share flow so callers can cancel it.
     */
    public io.reactivex.disposables.Disposable build() {
        return ChooserShareHandler.create(chooser, context, controller.getUiState(), controller.getCoreServices(), controller).share();
    }
}
