/*
 * The abstract base of a view controller that joins a label by token. Subclasses build the join
 * and fallback actions, perform joinLabel, and redraw the icon, title, buttons and message.
 * refreshView calls these redraws in the order buttons, message, title, icon. Setters for message
 * type, enabled, token and showShared redraw at once, while setName and setSourceTypes do not, so
 * those two should be set before a setter that refreshes.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtils;

public abstract class JoinerController {

    public enum MessageType {
        GENERIC, SUCCESS, ERROR
    }

    protected String token;
    protected String name;
    protected String sourceTypes;
    protected boolean enabled;
    protected boolean showShared;

    protected MessageType messageType = MessageType.GENERIC;

    protected JoinerController(){

    }

    /**
     * Create the fallback runnable passed to {@link #joinLabel}.
     */
    protected abstract Runnable createFallbackAction();
    /**
     * Create the runnable to run for the given join token.
     */
    protected abstract Runnable createAction(String token);
    protected abstract void joinLabel(String token, String name, String sourceTypes, Runnable actionRunnable, Runnable fallbackActionRunnable);
    protected abstract void updateIcon();
    protected abstract void updateTitle();
    protected abstract void updateButtons();
    protected abstract void updateMessage();

    protected void setMessageType(MessageType messageType){
        this.messageType = messageType;
        refreshView();
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
        refreshView();
    }

    /**
     * A blank token disables the view and returns without building any action.
     */
    public void join(String token) {

        if (StringUtils.isBlank(token)) {
            setEnabled(false);
            return;
        }

        Runnable actionRunnable = createAction(token);
        Runnable fallbackActionRunnable = createFallbackAction();

        // joinLabel receives the field set through setToken, while the token argument is used only
        // to build the action.
        joinLabel(this.token, name, sourceTypes, actionRunnable, fallbackActionRunnable);
    }

    protected void setSourceTypes(String sourceTypes){
        this.sourceTypes = sourceTypes;
    }

    protected void setName(String name){
        this.name = name;
    }

    protected void setToken(String token){
        this.token = token;
        refreshView();
    }

    /**
     * Updates buttons, message, title and icon of the view.
     */
    protected void refreshView(){
        updateButtons();
        updateMessage();
        updateTitle();
        updateIcon();
    }

    protected void setShowShared(boolean showShared) {
        this.showShared = showShared;
        refreshView();
    }

    /**
     * Builds a new action for the given token on every call and runs it on the caller's thread.
     */
    public void runAction(String token) {
        createAction(token).run();
    }
}
