/*
 * Shows a hint bubble anchored to a view: texts set beforehand are applied to an inflated layout
 * in show, an AnchoredPopup displays it with an arrow, and a CompletionHandler hears when it
 * appears and when it closes. The popup stays open on outside touches and ignores the back key, so
 * it closes through its dismiss button or a call to dismiss(). AnchoredPopup reports closing
 * through onDismiss, which clears the popup reference and passes on whether the button caused it.
 */
package com.altarel.IMP.ui.viewcontroller.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.ui.view.AnchoredPopup;
import com.altarel.util.IMPUtil;

import bd.com.robi.mydrive.R;

/**
 * Coachmark born to point out some feature that may be
 * interesting for user
 * or -- it's some kind of guide which will be bound with
 * some shown user interface element to point him out
 * "there is something cool"
 */

public final class CoachMarkPopover implements AnchoredPopup.DismissCallback {

    /**
     * Non-null from show until the popup's dismiss callback; isShowing and dismiss rely on it.
     */
    private AnchoredPopup popover;
    private CompletionHandler completionHandler;
    private int gravity = 1;
    private int arrowGravity = 1;
    /**
     * For each of title, body and button a non-empty string wins over the resource id, and id 0
     * means unset.
     */
    private int titleResId;
    private String titleText;
    private int bodyResId;
    private String bodyText;
    private int buttonResId;
    private String buttonText;
    /**
     * Set by the dismiss button and not reset by show, so later dismissals of the same instance
     * also report a tap.
     */
    private boolean dismissedByTap = false;

    public interface CompletionHandler {
        public void coachmarkPopupDidShow();

        public void coachmarkPopupDidDismiss(boolean btnTapped);
    }

    protected int getLayoutResId() {
        return R.layout.coach_mark_popup;
    }

    public CoachMarkPopover() {
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Clears any string so the resource id takes effect at the next show.
     */
    public void setBodyResId(int bodyResId) {
        this.bodyText = null;
        this.bodyResId = bodyResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleText = null;
        this.titleResId = titleResId;
    }

    public void setButtonResId(int buttonResId) {
        this.buttonText = null;
        this.buttonResId = buttonResId;
    }

    public void dismiss() {
        if (popover != null) {
            popover.dismiss();
        }
    }

    public boolean isShowing() {
        return ((popover != null) && popover.isShowing());
    }

    /**
     * Texts and gravity are read at call time; changing them afterwards does not affect a popup
     * already shown.
     */
    public void show(View anchorView, CompletionHandler handler) {
        Context context = anchorView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so layout params on the layout's root view are not applied.
        final View view = inflater.inflate(getLayoutResId(), null);

        Button btnDismiss = (Button) view.findViewById(R.id.coach_mark_popup_btn_dismiss);
        if (IMPUtil.isNotEmpty(buttonText)) {
            btnDismiss.setText(buttonText);
        } else if (buttonResId != 0) {
            btnDismiss.setText(buttonResId);
        }
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before dismissing so onDismiss can report that the button caused it.
                dismissedByTap = true;
                CoachMarkPopover.this.dismiss();
            }
        });

        TextView titleView = (TextView) view.findViewById(R.id.coach_mark_popup_title_text);
        if (IMPUtil.isNotEmpty(titleText)) {
            titleView.setText(titleText);
        } else if (titleResId != 0) {
            titleView.setText(titleResId);
        } else {
            // Set explicitly so no text from the layout itself remains when neither string nor id
            // is given.
            titleView.setText("");
        }

        TextView bodyView = (TextView) view.findViewById(R.id.coach_mark_popup_body_text);
        if (IMPUtil.isNotEmpty(bodyText)) {
            bodyView.setText(bodyText);
        } else if (bodyResId != 0) {
            bodyView.setText(bodyResId);
        } else {
            bodyView.setText("");
        }

        completionHandler = handler;
        popover = new AnchoredPopup(context);
        popover.setArrowDrawableResource(R.drawable.coach_mark_popup_pointer);
        popover.setDismissCallback(this);
        popover.setContentView(view);
        popover.setPopupBackgroundResource(R.drawable.coach_mark_popup_background);
        popover.setKeepOpenOnOutsideTouch(true);
        popover.setBackKeyDisabled(true);
        // Offsets are zero, and arrowGravity always has its initial value because nothing assigns
        // it.
        popover.showWithPreferredPositions(anchorView, this.gravity, 0, 0, arrowGravity);
        // didShow fires right after the show request returns.
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidShow();
        }
    }

    @Override
    public void onDismiss() {
        // The null check makes a repeated dismiss callback report to the handler only once.
        if (popover != null) {
            popover = null;
            notifyDismissed(dismissedByTap);
        }
    }

    /**
     * Protected so subclasses can report a dismissal; nothing happens when no handler was given.
     */
    protected final void notifyDismissed(boolean buttonTap) {
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidDismiss(buttonTap);
        }
    }

}
