package com.gallavio.sapisync.source.util;

/**
 * This exception is thrown during the download of a file
 * if something goes wrong
 */
public class DownloadException extends Exception{

    /**
     * Small codes describe local failures, while 400, 403 and 404 reuse the HTTP status numbers so
     * a server error can be passed on unchanged.
     */
    public static final int CODE_UNKNOWN = 0;
    public static final int CODE_CANCELLED = 1;
    public static final int CODE_NOT_STARTED = 2;
    public static final int CODE_INVALID_URL = 3;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_NOT_FOUND = 404;

    /**
     * Bytes already received before the failure, zero when nothing arrived; it lets a caller
     * resume instead of restarting.
     */
    protected long partialLength = 0;

    private int code;

    /**
     * Without an explicit code the exception reports CODE_UNKNOWN.
     */
    public DownloadException(String message, long partialLength) {
        this(message, partialLength, CODE_UNKNOWN);
    }

    /**
     * Gets the exception code. This could be one of:
     *      DownloadException.CODE_UNKNOWN,
     *      DownloadException.CODE_CANCELLED,
     *      DownloadException.CODE_NOT_STARTED,
     *      DownloadException.CODE_INVALID_URL,
     *      DownloadException.CODE_BAD_REQUEST,
     *      DownloadException.CODE_FORBIDDEN,
     *      DownloadException.CODE_NOT_FOUND
     * @return the exception code
     */
    public int getCode() {
        return code;
    }

    public long getPartialLength() {
        return partialLength;
    }

    public DownloadException(String message, long partialLength, int code) {
        super(message);
        this.partialLength = partialLength;
        this.code = code;
    }
}
