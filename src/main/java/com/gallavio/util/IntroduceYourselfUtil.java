/*
 * Decides whether the user must fill in a profile name before an action, and builds the parameter
 * sets that tell the introduce-yourself screen which mode it runs in. When a first and last name
 * exist, show runs the action directly; otherwise it opens that screen through the navigator and
 * passes the action along. Each parameter builder stores a mode value under
 * introduce_yourself_mode_param, and the two label builders also store the label type, with
 * joinLabelParams adding the label name.
 */
package com.gallavio.util;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.domain.profile.ProfileHelper;

import java.util.HashMap;
import java.util.Map;

public class IntroduceYourselfUtil {

    /**
     * Mode values are distinct powers of two, from 1 up to 32.
     */
    public enum IntroduceYourselfMode {
        NORMAL(1),
        JOIN_LABEL(2),
        JOIN_FAMILY(4),
        CREATE_FAMILY(8),
        ACTION_ON_LABEL(16),
        BLOG_SETUP(32);

        private int value;

        IntroduceYourselfMode(int value) {
            this.value = value;
        }

        /**
         * Matches one exact value only; an unknown or combined value such as 3 falls back to
         * NORMAL.
         */
        public static IntroduceYourselfMode fromValue(int value) {
            for (IntroduceYourselfMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return NORMAL;
        }

        int value() {
            return this.value;
        }
    }

    private ScreenNavigator navigator;

    IntroduceYourselfUtil(ScreenNavigator navigator) {
        this.navigator = navigator;
    }

    public static Map<String, Object> actionOnLabelParams(String labelType) {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce_yourself_mode_param", IntroduceYourselfMode.ACTION_ON_LABEL.value());
        params.put("label_type_param", labelType);

        return params;
    }

    public static Map<String, Object> joinFamilyParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce_yourself_mode_param", IntroduceYourselfMode.JOIN_FAMILY.value());

        return params;
    }

    public static Map<String, Object> createFamilyParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce_yourself_mode_param", IntroduceYourselfMode.CREATE_FAMILY.value());

        return params;
    }

    /**
     * Unlike the other builders, this returns an Android Bundle and stores the mode with putInt.
     */
    public static Bundle blogSetupBundle() {
        Bundle params = new Bundle();
        params.putInt("introduce_yourself_mode_param", IntroduceYourselfMode.BLOG_SETUP.value());

        return params;
    }

    public static IntroduceYourselfUtil create() {
        // Uses the controller's UI state as the navigator.
        return new IntroduceYourselfUtil(Controller.getInstance().getUiState());
    }

    public static Map<String, Object> joinLabelParams(String labelType, String labelName) {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce_yourself_mode_param", IntroduceYourselfMode.JOIN_LABEL.value());
        params.put("label_type_param", labelType);
        params.put("label_name_param", labelName);

        return params;
    }

    public void show(final ScreenContext returningFrom, final int requestCode,
                     final Runnable action) {
        // Passes null params, so no mode entry is sent to the screen.
        show(returningFrom, requestCode, action, null);
    }

    public void show(final ScreenContext returningFrom, final int requestCode,
                     final Runnable action, final Map<String, Object> params) {
        // Any exception, including one thrown by the action itself, is logged and swallowed, so
        // callers see no failure.
        try {
            if (isIntroductionNeeded()) {
                navigator.showScreen(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID,
                        params, requestCode, returningFrom, action);
            } else {
                // When no introduction is needed, the action runs at once on the calling thread
                // and the request code goes unused.
                action.run();
            }
        } catch (Exception e) {
            AppLogger.error("IntroduceYourselfUtil", () -> "IntroduceYourself error", e);
        }
    }

    /**
     * Returns true when the profile lacks a first or last name, which is the condition for showing
     * the screen.
     */
    public boolean isIntroductionNeeded() {
        return !new ProfileHelper(Controller.getInstance()).hasFirstAndLastName();
    }
}
