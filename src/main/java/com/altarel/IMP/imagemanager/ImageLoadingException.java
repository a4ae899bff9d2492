/*
 * IOException that also carries the HTTP status code of a failed image request, read through
 * getHttpStatus.
 */
package com.altarel.IMP.imagemanager;

import java.io.IOException;

final class ImageLoadingException extends IOException {
    private static final long serialVersionUID = -5899135491846828247L;

    private int mHttpStatus;

    public ImageLoadingException(String message, int httpStatus) {
        super(message);

        mHttpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

}
