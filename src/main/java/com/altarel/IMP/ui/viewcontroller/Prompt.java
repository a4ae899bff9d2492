/*
 * Presents a list of choices as a modal dialog and reports the tapped choice through the dismissal
 * result. Callers set a title, an optional subtitle and the choices before showing it.
 * onCreateContentView then builds one row per choice and tags each row with its Choice, so onClick
 * can map a tap back to its entry. A tap records selectedChoice and dismisses with 1000 plus the
 * row's index. A dismissal by any other path, such as the back key or a touch outside, goes
 * through the overridden dismiss(), which clears selectedChoice and reports 0.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Objects;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.ui.application.AppSession;

public class Prompt extends ViewController implements View.OnClickListener {
    private String title = "";
    private String subtitle;
    /**
     * Order matters: it sets the row order, the index used in the result, and the position used to
     * find each row in itemList.
     */
    private ArrayList<Choice> choices = new ArrayList<Choice>();
    private LinearLayout itemList;
    /**
     * When true, rows show their check state and a tap toggles it before a delayed dismissal.
     */
    private boolean multiSelect;
    /**
     * Holds the last tapped choice; it is null until a tap and is reset by dismiss(), so a caller
     * reading it after a cancel gets null.
     */
    private Choice selectedChoice;

    /**
     * Holds one entry: a label that is never null, an optional image shown beside it, and an
     * arbitrary value the caller reads back. Prompt reads label and image directly when it builds
     * rows.
     */
    public static class Choice {
        private String label;
        private boolean selected;
        private Bitmap image;
        private Object value;

        public Choice(String p_label, boolean p_selected)
        {
            label = p_label == null ? "" : p_label;
            selected = p_selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setImage(Bitmap image)
        {
            this.image = image;
        }

        /**
         * Resolves the string resource through the app session's resources, so AppSession must
         * already be available.
         */
        public Choice(int enumLabel, boolean p_selected)
        {
            this(AppSession.getInstance().getResources().getString(enumLabel), p_selected);
        }

        /**
         * Decodes the drawable resource into a bitmap at once, not when the row is drawn.
         */
        public void setImage(int resId)
        {
            setImage(BitmapFactory.decodeResource(AppSession.getInstance().getResources(), resId));
        }

        public Object getValue()
        {
            return value;
        }

        public void setValue(Object object)
        {
            this.value = object;
        }
    }

    /**
     * A selected row gets the checked icon as its background and accent-coloured text; an
     * unselected row loses the icon and goes back to black text.
     */
    private void updateItemView(View itemView, boolean selected)
    {
        ImageView imageView = (ImageView) itemView.findViewById(R.id.check_image);
        TextView titleView = (TextView) itemView.findViewById(R.id.title);

        Resources resources = getResources();
        Drawable icon = null;
        int textColor = Color.BLACK;

        if (selected) {
            Context context = getContext();

            icon = ContextCompat.getDrawable(context, R.drawable.icon_check_checked);
            textColor = ResourcesCompat.getColor(resources, R.color.accent_on_light, context.getTheme());
        }

        imageView.setBackground(icon);
        titleView.setTextColor(textColor);
    }

    public void setTitle(String title)
    {
        this.title = title == null ? "" : title;
    }

    public Choice getSelectedChoice()
    {
        return selectedChoice;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void addChoice(Choice choice)
    {
        choices.add(Objects.requireNonNull(choice));
    }

    /**
     * Adds an unselected choice labelled from a string resource and carrying the given value.
     */
    public void addChoice(int enumLabel, Object value)
    {
        Choice choice = new Choice(enumLabel, false);
        choice.setValue(value);
        addChoice(choice);
    }

    public void setTitle(int enumTitle)
    {
        title = AppSession.getInstance().getResources().getString(enumTitle);
    }

    /**
     * Unlike the base class, uses one alert theme whatever the device class.
     */
    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void dismiss()
    {
        // Clearing the selection before dismiss(0), which is RESULT_CANCEL, marks the outcome as
        // cancelled. The back key and a dismissal of the dialog itself both end up here.
        selectedChoice = null;

        dismiss(0);
    }

    @Override
    public void onClick(View view)
    {
        Object tag = view.getTag();

        // Only choice rows carry a Choice tag, so clicks on other views are ignored.
        if (tag instanceof Choice) {
            Choice choice = (Choice) tag;
            int i = 0;
            int selectedIndex = 0;

            selectedChoice = choice;
            // Read before the loop below clears every flag, so the toggle works from the state
            // before the tap.
            boolean wasSelected = choice.isSelected();

            // Walks choices and rows in step, which relies on onCreateContentView having added
            // exactly one row per choice in the same order.
            for (Choice item : choices) {
                item.setSelected(false);

                updateItemView(itemList.getChildAt(i), false);

                if (item == choice) {
                    selectedIndex = i;
                }

                i++;
            }

            // For example, tapping the third row gives index 2 and result 1002. This keeps choice
            // results apart from RESULT_CANCEL (0) and RESULT_OK (1).
            final int result = 1000 + selectedIndex;

            // In multi-select mode the tapped row flips from its earlier state while the others
            // stay cleared, and it is redrawn. Dismissal then waits 250 ms so the updated row is
            // displayed first.
            if (multiSelect) {
                choice.setSelected(!wasSelected);

                updateItemView(view, choice.isSelected());

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss(result);
                    }
                }, 250);
            } else {
                dismiss(result);
            }
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.prompt_layout, container, false);
        TextView titleView = (TextView) contentView.findViewById(R.id.title);

        titleView.setText(title);

        TextView subtitleView = (TextView) contentView.findViewById(R.id.subtitle);

        if (subtitle != null) {
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        itemList = (LinearLayout) contentView.findViewById(R.id.itemList);

        for (Choice choice : choices) {
            View itemView = inflater.inflate(R.layout.prompt_item_layout, itemList, false);
            TextView itemTitleView = (TextView) itemView.findViewById(R.id.title);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);

            // The image view becomes visible only when the choice has a bitmap.
            if (choice.image != null) {
                imageView.setImageBitmap(choice.image);
                imageView.setVisibility(View.VISIBLE);
            }

            // An empty label leaves the title text as the layout inflated it.
            if (choice.label.length() > 0) {
                itemTitleView.setText(choice.label);
            }

            // Check state is drawn only in multi-select mode.
            if (multiSelect) {
                updateItemView(itemView, choice.isSelected());
            }

            itemView.setOnClickListener(this);
            // The tag lets onClick map the row back to its Choice.
            itemView.setTag(choice);

            itemList.addView(itemView);
        }

        return contentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A touch outside dismisses the dialog, which reaches onDismiss and then dismiss(). The
        // caller sees result 0 and a null selection.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Focus first item.
                View itemView = null;

                // Gives the first row focus once the dialog is visible, so key input starts on it.
                if (choices != null && choices.size() > 0) {
                    itemView = itemList.getChildAt(0);
                }

                if (itemView != null) {
                    itemView.requestFocus();
                }
            }
        });

        return dialog;
    }
}
