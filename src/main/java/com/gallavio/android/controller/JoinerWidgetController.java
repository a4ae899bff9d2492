/*
 * Renders a JoinerController's state into views under a root view. joinLabel rebuilds the button
 * container with two buttons and sets the token and a GENERIC message type. The update hooks
 * switch between the progress bar and the content, choose the status icon from messageType, put
 * the token text into a text view, and show or hide the whole widget according to enabled. Views
 * are looked up by id on every call rather than cached. Subclasses supply the join and fallback
 * actions.
 */
package com.gallavio.android.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.JoinerController;

public abstract class JoinerWidgetController extends JoinerController {

    private View rootView;

    JoinerWidgetController(View rootView) {
        this.rootView = rootView;
    }

    @Override
    protected void joinLabel(String msgToken,
                             String title,
                             String subtitle,
                             Runnable fallback,
                             Runnable joinAction) {
        ViewGroup buttonContainer = (ViewGroup) rootView.findViewById(R.id.familyjoinerwidget_button_container);
        // Clearing first keeps repeated calls from piling up buttons. The button labelled with
        // subtitle runs joinAction, and the one labelled with title runs fallback, in that order.
        clearButtons();
        setToken(msgToken);
        setMessageType(MessageType.GENERIC);
        addButton(buttonContainer, subtitle)
                .setOnClickListener(v -> joinAction.run());
        addButton(buttonContainer, title)
                .setOnClickListener(v -> fallback.run());
        setEnabled(true);
    }

    @Override
    protected void updateIcon() {
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.familyjoinerwidget_progress);
        // While showShared is set, only the progress bar shows. INVISIBLE rather than GONE keeps
        // the hidden views' space, so the layout does not jump.
        if (showShared) {
            progressBar.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateTitle() {
        ImageView icon = (ImageView) rootView.findViewById(R.id.familyjoinerwidget_icon);
        // Only SUCCESS and ERROR show an icon. Any other type, including the GENERIC set by
        // joinLabel, hides it with GONE so it takes no space.
        switch (messageType) {
            case SUCCESS:
                icon.setImageResource(R.drawable.family_label_invite_confirmed);
                icon.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                icon.setImageResource(R.drawable.family_label_invite_error);
                icon.setVisibility(View.VISIBLE);
                break;
            default:
                icon.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void updateButtons() {
        TextView textView = (TextView) this.rootView.findViewById(R.id.txt_familyjoiner);
        // Layouts without this text view are skipped silently, so the token is simply not
        // displayed.
        if (textView == null) {
            return;
        }
        textView.setText(token);
    }

    @Override
    protected void updateMessage() {
        View messageWidget = this.rootView.findViewById(R.id.familyjoinerwidget);
        if (messageWidget == null) {
            return;
        }
        // A disabled widget uses GONE, so it takes no space in the layout.
        if (enabled) {
            messageWidget.setVisibility(View.VISIBLE);
        } else {
            messageWidget.setVisibility(View.GONE);
        }
    }

    protected void clearButtons() {
        ViewGroup buttonContainer = (ViewGroup) rootView.findViewById(R.id.familyjoinerwidget_button_container);
        // This assumes the container exists in the root view; unlike updateButtons, it has no null
        // check.
        buttonContainer.removeAllViews();
    }

    protected Button addButton(ViewGroup buttonContainer, String title) {
        // Using the container's context gives the new button that context's theme.
        Button b = new AppCompatButton(buttonContainer.getContext());
        b.setText(title);
        buttonContainer.addView(b);
        return b;
    }
}
