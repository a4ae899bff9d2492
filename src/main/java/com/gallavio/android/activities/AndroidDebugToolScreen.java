/*
 * Lists the options the debug controller supplies and hands the tapped one back to it to run. The
 * controller is given this screen and the shared Controller, and its initView is called once the
 * list and its click listener exist.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.AndroidDebugToolController;
import com.gallavio.client.controller.Controller;

import java.util.Vector;

/**
 * The debug tool: a list of diagnostic options (logs, storages, workers, metadata of each
 * source ...). Tapping an option runs it.
 */
public class AndroidDebugToolScreen extends ScreenBasicFragmentActivity {

    private AndroidDebugToolController debugController;
    private ListView optionsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actdebugtool);

        optionsList = findViewById(R.id.actdebugtool_list);
        // The listener reads debugController only when an item is tapped, so it can be set before
        // the controller is made below.
        optionsList.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter holds the DebugOption objects given to setOptions, so getItemAtPosition
            // returns one and the cast holds.
            AndroidDebugToolController.DebugOption option =
                    (AndroidDebugToolController.DebugOption) parent.getItemAtPosition(position);
            debugController.runOption(option);
        });

        debugController = new AndroidDebugToolController(this, Controller.getInstance());
        debugController.initView();
    }

    /**
     * Shows the options, each by its title.
     */
    public void setOptions(Vector<AndroidDebugToolController.DebugOption> options) {
        // ArrayAdapter shows each option through its toString in a one-line row; a later call
        // replaces the whole adapter rather than adding to it.
        optionsList.setAdapter(new ArrayAdapter<AndroidDebugToolController.DebugOption>(
                this, android.R.layout.simple_list_item_1, options));
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.DEBUG_TOOL_ID;
    }
}
