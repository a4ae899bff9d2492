/*
 * Receives montage status changes and requests to show the montage popup.
 */
package com.gallavio.client.controller;

public interface MontagePopupListener {
    void onMontageStatusChanged(boolean isEnabled);
    void showMontagePopup(boolean shouldShow);
}
