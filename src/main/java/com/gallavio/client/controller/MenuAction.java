/*
 * Pairs a fixed label and menu position with a replaceable Runnable. The action stays null when
 * the two-argument constructor is used, until setAction supplies one.
 */
package com.gallavio.client.controller;

public class MenuAction {
    private final String label;
    private final int position;
    private Runnable action;

    public MenuAction(String label, int position) {
        this(label, position, null);
    }

    public Runnable getAction() {
        return action;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public MenuAction(String label, int secureMenuCommandPosition, Runnable action) {
        this.label = label;
        this.position = secureMenuCommandPosition;
        this.action = action;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }
}
