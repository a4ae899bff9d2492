package com.gallavio.android.activities;

import android.os.Bundle;

import app.messages.MessageResolver;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtils;

/**
 * Asks the user for a name and picture before an action that shows them to others: joining a
 * shared album or a family, creating a family, setting up the blog. Once the profile is saved the
 * screen closes with RESULT_OK, and the screen that opened it carries on with the action. The save
 * button and the saving come from SimpleEditProfileActivity.
 */
public class IntroduceYourselfEditProfileActivity extends SimpleEditProfileActivity {

    private IntroduceYourselfUtil.IntroduceYourselfMode getMode() {
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("introduce_yourself_mode_param")) {
            return IntroduceYourselfUtil.IntroduceYourselfMode.NORMAL;
        }
        return IntroduceYourselfUtil.IntroduceYourselfMode.fromValue(extras.getInt("introduce_yourself_mode_param"));
    }

    @Override
    protected String getTitleText() {
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // Joining names the album that is joined; the other modes have one title each.
        if (getMode() == IntroduceYourselfUtil.IntroduceYourselfMode.JOIN_LABEL) {
            String labelName = getIntent().getStringExtra("label_name_param");
            if (StringUtils.isNotBlank(labelName)) {
                return StringUtils.replaceAllOccurrences(strings.lookup("introduce_yourself_title_join_label"),
                        "${LABEL_NAME}", labelName);
            }
        }
        return strings.lookup("introduce_yourself_title_" + getMode().name().toLowerCase());
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID;
    }
}
