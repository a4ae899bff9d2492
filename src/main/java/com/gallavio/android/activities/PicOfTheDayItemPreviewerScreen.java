/*
 * Builds its own full-screen ImageView instead of inflating a layout and loads the stored picture
 * into it off the main thread. A menu action closes the screen with a result that tells the caller
 * to move to the picture's date. The loading subscription is kept in the lifecycle subscriptions.
 */
package com.gallavio.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import bd.com.robi.mydrive.R;

import app.di.ServiceFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.DisposableUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the picture of the day in full. "Go to date" closes the preview with RESULT_OK, and the
 * gallery then opens at the day the picture was taken.
 */
public class PicOfTheDayItemPreviewerScreen extends ScreenBasicFragmentActivity {

    private ImageView pictureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FIT_CENTER on a black background shows the whole picture, letterboxed, whatever its
        // shape.
        pictureView = new ImageView(this);
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pictureView.setBackgroundColor(Color.BLACK);
        setContentView(pictureView);

        setTitle(Controller.getInstance().getCoreServices().lookup("pic_of_the_day_title"));
        showUpButton();

        // The stored bitmap is read on the io scheduler and set on the main thread. An error is
        // only logged and leaves the black view. finish is the completion callback, so the screen
        // closes when the source completes.
        getLifecycleSubscriptions().add(ServiceFactory.createPicOfTheDayManager()
                .getStoredBitmap()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pictureView::setImageBitmap, DisposableUtils.LOG_ERROR, this::finish));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The id is matched in onOptionsItemSelected; IF_ROOM puts the action in the bar when it
        // fits and in the overflow menu otherwise.
        menu.add(Menu.NONE, R.id.menuid_pic_of_the_day_go_to_date, Menu.NONE,
                Controller.getInstance().getCoreServices().lookup("pic_of_the_day_go_to_date"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_pic_of_the_day_go_to_date) {
            // The result carries no data intent, only RESULT_OK.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID;
    }
}
