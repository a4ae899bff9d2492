/*
 * Shows the people a label is shared with. The label id comes from the EXTRA_LABEL_ID extra, the
 * title is the label's name or a fallback string, and the members are loaded on an io thread, then
 * shown through a FamilyMemberAdapter that also gets the signed-in user's id.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.gallavio.android.adapters.FamilyMemberAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.util.DisposableUtils;

import app.core.common.labels.LabelOwner;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The people a label is shared with (EXTRA_LABEL_ID): their names and pictures, the owner marked.
 */
public class AndroidLabelMembersScreen extends ScreenBasicFragmentActivity {

    private ListView membersList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        membersList = new ListView(this);
        setContentView(membersList);

        showUpButton();

        Controller controller = Controller.getInstance();
        // -1 when the extra is missing; the lookup may then give no label, which leads to the
        // fallback title, and the members query still runs with -1.
        long labelId = getIntent().getLongExtra("EXTRA_LABEL_ID", -1);
        Label label = controller.getLabels().getLabelById(labelId);
        setTitle(label != null ? label.getName() : controller.getCoreServices().lookup("label_members_title"));

        // The user id is read here, on the main thread, before the load starts, and is handed to
        // the adapter with the members.
        String userId = controller.getConfiguration().getUserId();
        // listItems runs off the main thread and setAdapter on it; an error is only logged, so the
        // list stays empty.
        getLifecycleSubscriptions().add(
                Single.fromCallable(() -> LabelUsersRepository.getInstance().listItems(labelId))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((List<LabelOwner> members) ->
                                membersList.setAdapter(new FamilyMemberAdapter(members, userId)),
                                DisposableUtils.LOG_ERROR));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID;
    }
}
