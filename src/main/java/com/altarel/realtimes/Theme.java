/*
 * Stores a story's theme settings and converts them to and from a ThemeProxy. Java serialization
 * goes through that proxy: writeObject writes the result of toThemeProxy, and readObject copies a
 * read proxy back into the fields. Only copyFromProxy sets mIsInitialized. Until it has run,
 * toThemeProxy returns null, so a theme built with the no-arg constructor is written as a null
 * proxy.
 */
package com.altarel.realtimes;

import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;

import java.io.IOException;
import java.util.List;

/**
 * Opaque model class for storing theme information for stories
 */
public class Theme implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Becomes true only when copyFromProxy receives a non-null proxy. toThemeProxy checks it before
   * building a proxy.
   */
  private boolean mIsInitialized = false;

  private String mPresentationTitle;
  private String mPresentationDescription;
  private TextAlignment titleAlignment;
  private int titleFontIndex;
  private AudioAssetTypeProxy mAudioAssetType;
  private String mAudioGpid;
  private String mVoiceNarrationGpid;
  private String mAudioFromVideoGpid;
  private List<String> mOneTimePurchasedFeaturedAudioGPIDs;
  private long mTargetDuration;
  private RealTimesTransitionProxy mTransitionType;
  private RealTimesFilterProxy mFilterType;
  private long mRandomSeed;
  private boolean mIsTrackChangedOnRemix;
  private boolean mIsSceneOrderShuffledOnRemix;
  private boolean mHasWatermark;
  private RealTimesTransitionProxy mRealTransitionType;
  private int mAudioStartTime;
  private String mPrerollBackgroundItemGPID;
  private long mPrerollBackgroundItemStartTime;
  private int mPrerollBackgroundColor;

  /**
   * A null proxy makes copyFromProxy do nothing, so the result stays uninitialized and converts
   * back to null.
   */
  static Theme fromThemeProxy(ThemeProxy themeProxy) {
    Theme theme = new Theme();
    Theme.copyFromProxy(theme,themeProxy);
    return theme;
  }

  // serialized in the form of its ThemeProxy
  private void readObject(java.io.ObjectInputStream in) throws IOException,ClassNotFoundException {
    // If the stream holds a null written by an uninitialized theme, the cast still succeeds and
    // copyFromProxy leaves every field at its default.
    copyFromProxy(this,(ThemeProxy)in.readObject());
  }

  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    // The proxy object replaces default field serialization, so the stream carries the proxy's
    // form rather than these private fields.
    out.writeObject(toThemeProxy());
  }

  /**
   * Package-private, so callers outside the package can only get a theme from fromThemeProxy or by
   * deserializing one.
   */
  Theme() {
  }

  ThemeProxy toThemeProxy() {
    ThemeProxy themeProxy = null;
    // An uninitialized theme yields null here rather than a proxy full of default values.
    if (mIsInitialized) {
      themeProxy = new ThemeProxy(
              mPresentationTitle,
              mPresentationDescription,
              mAudioAssetType,
              mAudioGpid,
              mVoiceNarrationGpid,
              mAudioFromVideoGpid,
              mOneTimePurchasedFeaturedAudioGPIDs,
              mTargetDuration,
              mTransitionType,
              mFilterType,
              mRandomSeed,
              mIsTrackChangedOnRemix,
              mIsSceneOrderShuffledOnRemix,
              mHasWatermark,
              mRealTransitionType,
              mAudioStartTime,
              mPrerollBackgroundItemGPID,
              mPrerollBackgroundItemStartTime,
              mPrerollBackgroundColor);
      // Title alignment and font index are not constructor arguments, so they must be set
      // afterwards or they would be lost on a round trip through the proxy.
      themeProxy.setTitleAlignment(titleAlignment);
      themeProxy.setTitleFontIndex(titleFontIndex);
    }
    return themeProxy;
  }

  private static void copyFromProxy(Theme theme, ThemeProxy themeProxy) {
    // If either argument is null the method changes nothing and leaves mIsInitialized as it was.
    if (theme != null && themeProxy != null) {
      theme.mPresentationTitle = themeProxy.getPresentationTitle();
      theme.mPresentationDescription = themeProxy.getPresentationDescription();
      theme.titleAlignment = themeProxy.getTitleAlignment();
      theme.titleFontIndex = themeProxy.getTitleFontIndex();
      theme.mAudioAssetType = themeProxy.getAudioAssetType();
      theme.mAudioGpid = themeProxy.getAudioGpid();
      theme.mVoiceNarrationGpid = themeProxy.getVoiceNarrationGpid();
      theme.mAudioFromVideoGpid = themeProxy.getAudioFromVideoGpid();
      theme.mOneTimePurchasedFeaturedAudioGPIDs = themeProxy.getFeaturedAudioGpids();
      theme.mTargetDuration = themeProxy.getTargetDuration();
      theme.mTransitionType = themeProxy.getTransitionType();
      theme.mFilterType = themeProxy.getFilterType();
      theme.mRandomSeed = themeProxy.getRandomSeed();
      theme.mIsTrackChangedOnRemix = themeProxy.isTrackChangedOnRemix();
      theme.mIsSceneOrderShuffledOnRemix = themeProxy.isSceneOrderShuffledOnRemix();
      theme.mHasWatermark = themeProxy.hasWatermark();
      theme.mRealTransitionType = themeProxy.getRealTransitionType();
      theme.mAudioStartTime = themeProxy.getAudioStartTime();
      // Setting this flag is what lets a later toThemeProxy call build a proxy again.
      theme.mIsInitialized = true;
      theme.mPrerollBackgroundItemGPID = themeProxy.getPrerollBackgroundItemGpid();
      theme.mPrerollBackgroundItemStartTime = themeProxy.getPrerollBackgroundItemStartTime();
      theme.mPrerollBackgroundColor = themeProxy.getPrerollBackgroundColor();
    }
  }
}
