/*
 * Contract for fetching account, family-member and label-member profile pictures as raw bytes.
 */
package com.gallavio.sapisync.sapi;

public interface ProfilePictureService {
    byte[] getAccountPicture();
    byte[] getFamilyMemberPicture(String aMemberId);
    byte[] getLabelMemberPicture(String aLabelId, String aMemberId);
}
