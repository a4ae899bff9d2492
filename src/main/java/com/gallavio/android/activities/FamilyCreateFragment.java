package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.controller.RefreshFamilyTask;
import com.gallavio.android.controller.ResultCallback2;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.IntroduceYourselfUtil;

/**
 * The create-family page of the family hub (vwfamilyviewplaceholder), shown while the user has no
 * family. Its button creates the family on the server, after the introduce-yourself screen when
 * the profile has no name; the hub then shows the new family, as the family change reaches it.
 */
public class FamilyCreateFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frafamilycreate, container, false);
        view.findViewById(R.id.frafamilycreate_button).setOnClickListener(v ->
                IntroduceYourselfUtil.create().show((ScreenContext) getActivity(), 134, this::createFamily,
                        IntroduceYourselfUtil.createFamilyParams()));
        return view;
    }

    private void createFamily() {
        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onFinished() {
                AnalyticsExtras extras = new AnalyticsExtras();
                extras.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_CREATE);
                AnalyticsRegistry.monitor.logEventWithExtras(Event.FAMILYHUB, extras);
            }

            @Override
            public void onFinishedWithMessage(String message) {
                Toast.makeText(getContainerContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
        new RefreshFamilyTask(getContainerContext(), callback) {
            @Override
            protected String getActionName() {
                return "createfamily";
            }
        }.execute();
    }
}
