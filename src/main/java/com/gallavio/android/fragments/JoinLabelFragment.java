/*
 * Shows a shared-labels page and, if a join request is pending in the controller's global
 * properties, starts joining that label on resume. The page content is an AlbumsFragment added
 * once into a child container under a fixed tag, and every options menu item is hidden. On resume
 * with a join token present, the fragment either shows an introduction dialog whose OK button runs
 * the join, or joins at once. In both cases the join goes through a LabelJoinerController built
 * from the current view.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AlbumsFragment;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.controller.JoinerWidgetController;
import com.gallavio.android.controller.LabelJoinerController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtils;

import java.util.Arrays;

public class JoinLabelFragment extends BaseFragment {
    public static JoinLabelFragment newInstance() {
        return new JoinLabelFragment();
    }

    /**
     * The controller is bound to this fragment's root view, so this must run after onCreateView.
     */
    private JoinerWidgetController createJoinerController(String token, String labelName, String sourceTypes) {
        LabelJoinerController controller = LabelJoinerController.create(getView(), token);
        controller.setLabelName(labelName);
        controller.setLabelSourceTypes(sourceTypes);
        return controller;
    }

    private String formatSourceTypes(String sourceTypes) {
        // Splits the comma-separated type list into parts and turns them into one category string;
        // a value a,b gives a two-element list.
        return Labels.categoryFromTypes(Arrays.asList(StringUtils.splitByChars(sourceTypes, ",")));
    }

    private void showJoinLabelMessage(String token, String labelName, String sourceTypes) {
        // Builds a controller with the label details and joins with the token; used as the
        // introduction's OK action.
        createJoinerController(token, labelName, sourceTypes).join(token);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onPrepareOptionsMenu runs and can hide the items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sharedview, container, false);

        FragmentManager fm = getChildFragmentManager();
        // Looking up by tag first keeps a restored child instead of adding a second one after
        // recreation.
        AlbumsFragment fragment = (AlbumsFragment)
                fm.findFragmentByTag("com.gallavio.android.activities.CollaborativeLabelsFragment");
        if (fragment == null) {
            fragment = AlbumsFragment.createActionModeCallback();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.replace(R.id.labels_fragment_container, fragment,
                    "com.gallavio.android.activities.CollaborativeLabelsFragment");
            transaction.commit();
        }

        return view;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // hide all the menu items.
        for (int i = 0; i < menu.size(); ++i) {
            // Items added by the activity or other fragments are hidden while this page is shown;
            // the menu itself stays in place.
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The token alone decides whether a join is pending; the name and source types are read
        // alongside it.
        if (Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.JOIN_LABEL_TOKEN)) {
            String token =
                    Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
            String labelName =
                    Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_NAME);
            String sourceTypes =
                    Controller.getGlobalProperties().get(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
            String sourceType = formatSourceTypes(sourceTypes);
            IntroduceYourselfUtil introduceUtil = IntroduceYourselfUtil.create();
            if(introduceUtil.isIntroductionNeeded()) {
                // On this path the three properties are removed before the dialog, so a later
                // resume does not start the same join again; the lambda keeps the values read
                // above.
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
                Runnable okButtonAction = () -> showJoinLabelMessage(token,labelName,sourceTypes);
                // The join runs only after the user confirms the introduction with its OK button.
                introduceUtil.show((ScreenContext) getActivity(), 130, okButtonAction,
                        IntroduceYourselfUtil.joinLabelParams(sourceType,labelName));
            }
            else {
                // Joins straight away with the raw source types; the formatted category is used
                // only for the introduction.
                showJoinLabelWarning(token,labelName,sourceTypes);
            }
        }
    }

    private void showJoinLabelWarning(String token,String labelName, String sourceTypes) {
        createJoinerController(token, labelName, sourceTypes).join(token);
    }
}
