package com.altarel.IMP.activity.gallery;

/**
 * Shows or hides the system bars around the story editor.
 */
public interface NavigationBarVisibilityController {
    /**
     * @param visibility system UI visibility flags, as for View.setSystemUiVisibility
     */
    void setNavBarVisibility(int visibility);
}
