/*
 * Builds its texts from the message resolver, putting the app's name in place of ${APP_NAME} in
 * the description. Each tap of the share button starts a new SendInviteLinkTask with this screen.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.android.controller.SendInviteLinkTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

/**
 * Explains the family invitation: the share button fetches the family's invitation link and
 * hands it to the app the user picks to send it.
 */
public class FamilyIntermediateScreen extends ScreenBasicFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actfamilyintermediatescreen);

        MessageResolver strings = Controller.getInstance().getCoreServices();
        setTitle(strings.lookup("family_invite_title"));
        // The action bar can be missing, depending on the theme; the up arrow is only enabled when
        // there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.family_invite_member_title)).setText(strings.lookup("family_intermediate_title"));
        ((TextView) findViewById(R.id.family_invite_member_subtitle)).setText(
                StringUtils.replaceAllOccurrences(strings.lookup("family_intermediate_description"),
                        "${APP_NAME}", strings.lookup("app_name")));

        // Every tap runs its own task, so quick repeated taps start several fetches.
        findViewById(R.id.family_intermediate_share_button)
                .setOnClickListener(v -> new SendInviteLinkTask(this).execute());
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.FAMILY_INVITATION_INTERMEDIATE_SCREEN;
    }
}
