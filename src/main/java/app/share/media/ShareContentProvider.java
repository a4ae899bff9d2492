/*
 * Contract for share text sources that produce an optional string asynchronously through a Single.
 */
package app.share.media;

import com.gallavio.functional.OptionalValue;

import io.reactivex.Single;

public interface ShareContentProvider {
    public Single<OptionalValue<String>> resolve();
}
