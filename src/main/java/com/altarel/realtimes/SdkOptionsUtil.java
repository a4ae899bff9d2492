/*
 * Public wrapper that passes its four arguments straight to SdkHelper.createAudioAsset and returns
 * the result unchanged.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SdkHelper;

public class SdkOptionsUtil {
    // @see SdkHelper.createAudioAsset
    public static Object defaultAudioConfiguration (String assetId, int version, String fileName, String targetSubfolder) {
        return  SdkHelper.createAudioAsset(assetId, version, fileName, targetSubfolder);
    }
}
