/*
 * Menu entry showing the account name, storage text, an unlimited storage badge and the account
 * picture. A picture passed in is cropped to a centered square on a background thread by
 * AvatarThumbnailTask, then shown. A null picture first starts an account picture refresh through
 * the main screen controller's configuration, then shows the default drawable the same way. Clicks
 * ask the main screen controller to show the family invite snackbar. setMainScreenCtrl must be
 * called before a null picture is set, because the refresh uses that controller.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.client.account.AccountPictureHandler;
import com.gallavio.client.configuration.Configuration;

import java.util.Arrays;

public class MenuAccountView extends RelativeLayout implements View.OnClickListener {

    protected TextView accountNameView;
    protected TextView storageDescriptionView;
    protected ImageView accountImageView;
    protected View unlimitedStorageView;
    protected AndroidMainScreenController mainScreenCtrl;

    public MenuAccountView(Context context) {
        super(context);
        initViews();
    }

    public MenuAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void showDefaultAccountImage() {
        Resources res = getResources();
        // The refresh starts before the default image is shown and needs mainScreenCtrl to be set.
        refreshAccountData();
        Bitmap pic = BitmapFactory.decodeResource(res, R.drawable.menu_account_default_image);
        setValidAccountImage(pic);
    }

    private void refreshAccountData() {
        // Request a refresh of the account data
        byte[] contentFilter = new byte[1];
        Arrays.fill(contentFilter, (byte)1);

        Configuration configuration = mainScreenCtrl.getController().getConfiguration();
        configuration.setUserPicture(contentFilter);
        // refreshPhoto runs through AsyncTask.execute, on AsyncTask's default serial background
        // executor, not on the UI thread.
        AsyncTask.execute(new AccountPictureHandler(configuration)::refreshPhoto);
    }

    private void setValidAccountImage(Bitmap img) {
        // A new task is needed for each image, since an AsyncTask instance can be executed only
        // once.
        new AvatarThumbnailTask().execute(img);
    }

    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this view and the lookups
        // below find them.
        inflater.inflate(R.layout.vwmenuaccountitem, this, true);

        accountImageView = (ImageView)findViewById(R.id.account_item_imageview);
        accountNameView = (TextView)findViewById(R.id.account_item_name);
        storageDescriptionView = (TextView)findViewById(R.id.account_item_storage_description);
        // The storage graph is found but kept only in a local variable.
        PieGraph storageGraphView = (PieGraph)findViewById(R.id.account_item_storage_progress);
        unlimitedStorageView = findViewById(R.id.account_item_unlimited_storage);

        // The whole entry is the click target.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing until a controller is set.
        if (mainScreenCtrl != null) {
            mainScreenCtrl.showFamilyInviteSnackbar();
        }
    }

    public void setAccountImage(Bitmap accountImage) {
        if (accountImage != null) {
            this.setValidAccountImage(accountImage);
        } else {
            this.showDefaultAccountImage();
        }
    }

    public void setAccountName(String accountName) {
        accountNameView.setText(accountName);
    }

    public void setMainScreenCtrl(AndroidMainScreenController mainScreenCtrl) {
        this.mainScreenCtrl = mainScreenCtrl;
    }

    public void setStorageText(String storageText) {
        storageDescriptionView.setText(storageText);
    }

    public void setUnlimitedStorageVisible(boolean visible) {
        // INVISIBLE keeps the badge's space in the layout when hidden.
        unlimitedStorageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private class AvatarThumbnailTask extends AsyncTask<Bitmap, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute on the UI thread.
         */
        Bitmap thumbnail;

        @Override
        protected Void doInBackground(Bitmap... params) {
            Bitmap img = params[0];
            // Calculate the min size of the bitmap
            int w = img.getWidth();
            int h = img.getHeight();
            // The square side is the shorter edge, e.g. 1200x800 gives an 800x800 crop taken from
            // the center.
            int minSize = Math.min(w,h);
            thumbnail = ThumbnailUtils.extractThumbnail(img, minSize, minSize);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothings) {
            accountImageView.setImageBitmap(thumbnail);
        }
    }

    /**
     * Null bytes give null; decodeByteArray also returns null when the data cannot be decoded as
     * an image.
     */
    public Bitmap decodeAccountImage(byte[] byteArray){
        Bitmap bitmap = null;
        if(byteArray != null){
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);
        }
        return bitmap;
    }
}
