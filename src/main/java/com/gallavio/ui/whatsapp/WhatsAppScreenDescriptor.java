/*
 * Builds intents that open WhatsAppScreen; instances come only from create(), since the
 * constructor is private.
 */
package com.gallavio.ui.whatsapp;

import com.gallavio.ui.common.IntentBuilder;

/**
 * Descriptor for the WhatsApp screen.
 */
public class WhatsAppScreenDescriptor extends IntentBuilder {

  private WhatsAppScreenDescriptor() {
    super(WhatsAppScreen.class);
  }

  /** Factory method. */
  public static WhatsAppScreenDescriptor create() {
    return new WhatsAppScreenDescriptor();
  }

}
