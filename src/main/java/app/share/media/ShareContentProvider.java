package app.share.media;

import com.gallavio.functional.OptionalValue;

import io.reactivex.b0;

/**
 * A source of the text to share, resolved asynchronously; empty when nothing is available.
 */
public interface ShareContentProvider {
    public b0<OptionalValue<String>> resolve();
}
