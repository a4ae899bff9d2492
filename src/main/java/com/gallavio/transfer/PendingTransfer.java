package com.gallavio.transfer;

/**
 * A queued transfer with flags recording why it is held back.
 */
public interface PendingTransfer {

    /**
     * As of current implementation, the pause is handled at service level. When a
     * forced pause is requested, the service disregard the controller and thus allow
     * the immediate start of the forced transfer, ignoring the current paused state.
     */
    public boolean isPauseForced();


    /**
     * Forced transfer flag.
     */
    public boolean isForced();

    public void setTermsNotAccepted(boolean termsNotAccepted);

    public boolean isDeviceFull();

    public void setDeviceFull(boolean deviceFull);

    public void setFailed(boolean failed);

    public boolean isTermsNotAccepted();

    public void setEmailNotSet(boolean emailNotSet);

    public boolean isEmailNotSet();
}
