package com.gallavio.picoftheday;

import android.content.SharedPreferences;

import app.store.SharedStore;
import com.gallavio.client.controller.Controller;

import java.lang.reflect.Field;

/**
 * For tests: the controller and its store are made once for the test run, so they outlive each
 * test's application; this removes the stored picture of the day from the store's own preferences.
 */
public final class StoredPicture {

    private StoredPicture() {
    }

    public static void remove() {
        try {
            Field prefs = SharedStore.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            ((SharedPreferences) prefs.get(Controller.getInstance().getNotifier()))
                    .edit().remove("PicOfTheDayRepository_STORE_KEY3").commit();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
