package com.altarel.IMP.imagemanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class ImageRequestDispatcher extends HandlerThread implements Handler.Callback {
    static private final int MSG_CANCEL_REQUEST = 0;
    static private final int MSG_TERMINATE_DISPATCHER = 1;

    private Handler handler;

    /**
     * Constructs an image request dispatcher.
     */
    public ImageRequestDispatcher() {
        // Runs at minimum priority because cancelling only sets flags and releases loaders.
        super("IRC");

        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Enqueues a request to cancel another previously submitted request.
     *
     * @param request   the image request to cancel
     */
    public void enqueue(ImageRequest2 request) {
        if (request != null) {
            // The handler is created on first use, waiting for the looper if it has not been prepared yet.
            Handler h = getHandler();
            h.sendMessage(h.obtainMessage(MSG_CANCEL_REQUEST, request));
        }
    }

    /**
     * Processes a message.
     *
     * @param msg   the message
     * @return  true if the message was handled, false otherwise
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CANCEL_REQUEST :
                // Cancel the request
                ImageRequest2 request = (ImageRequest2) msg.obj;

                // Cancelling here keeps loader.release() off the caller's thread.
                request.cancel();

                return true;

            case MSG_TERMINATE_DISPATCHER :
                // Quit the message queue - execution continues above the call that started the message queue
                this.quit();

                return true;

            default :
                return false;
        }
    }

    @Override
    protected void onLooperPrepared() {
        getHandler();
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper(), this);
        }
        return handler;
    }

    /**
     * Requests the dispatcher to quit. This method will return immediately, but the dispatcher will not actually quit
     * until all pending requests are processed.
     */
    public void requestQuit() {
        Handler h = getHandler();
        h.sendMessage(h.obtainMessage(MSG_TERMINATE_DISPATCHER));
    }
}
