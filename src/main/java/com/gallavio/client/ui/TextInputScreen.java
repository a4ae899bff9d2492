/*
 * Screen contract for a text field that can be read, set and cleared.
 */
package com.gallavio.client.ui;

public interface TextInputScreen extends ScreenContext {
    String getInputText();

    void setInputText(String text);

    void clearInput();

}
