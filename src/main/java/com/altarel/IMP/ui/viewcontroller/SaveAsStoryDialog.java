/*
 * Asks for a title in an alert-style modal with one text field and negative and positive buttons.
 * The field is prefilled from setInitialText and capped at 70 characters, and the positive button
 * is enabled only while the field holds text. Negative dismisses with 0. Positive, or Done/Enter
 * while positive is enabled, dismisses with 1, after which getTitleText yields the cleaned title.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

public final class SaveAsStoryDialog extends ViewController
                                     implements View.OnClickListener, TextWatcher,
                                     View.OnFocusChangeListener, TextView.OnEditorActionListener {

	private String initialText = "";
	private Button negativeButton, positiveButton;
	private EditText titleField;
	
	public void setInitialText(String title) {
		// Null becomes an empty string. This must be called before the content view is created,
		// since the text is copied into the field only there.
		initialText = (title == null ? "" : title);
	}
	
	public String getTitleText() {
		// Trims outer whitespace and then removes remaining newlines, so "  my\nstory " becomes
		// "mystory".
		return titleField.getText().toString().trim().replace("\n", "");
	}
	
	// =========================================================================
	// ViewController Overrides
	// =========================================================================

	@Override
	public int getModalTheme() {
		return R.style.Theme_RPC_Light_Dialog_Alert;
	}

	@Override
	public void onClick(View view) {
		if (negativeButton == view) {
			dismiss(0);
		} else if (positiveButton == view) {
			dismiss(1);
		}
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.save_as_story_dialog, container, false);

		negativeButton = (Button)result.findViewById(R.id.negative);
		negativeButton.setOnClickListener(this);

		positiveButton = (Button)result.findViewById(R.id.positive);
		positiveButton.setOnClickListener(this);
		// Starts disabled; setText below fires afterTextChanged, which re-enables the button when
		// the initial text is not empty.
		positiveButton.setEnabled(false);
		
		titleField = (EditText)result.findViewById(R.id.rd_edittext);
		titleField.addTextChangedListener(this);
		titleField.setOnFocusChangeListener(this);
		titleField.setOnEditorActionListener(this);
		
		// The filter also applies to the initial text set below, so a longer prefilled title is
		// cut to 70 characters.
		InputFilter.LengthFilter filter = new InputFilter.LengthFilter(70);  
		titleField.setFilters(new InputFilter[] {filter});
		
		// Must follow the listener and button setup above, or afterTextChanged would not run or
		// would touch an unassigned button.
		titleField.setText(initialText);
		
		return result;
	}

	// =========================================================================
	// TextWatcher Implementation
	// =========================================================================

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Uses the raw length, before any trimming.
		boolean valid = (s.length() > 0);
		positiveButton.setEnabled(valid);
	}

	// =========================================================================
	// OnFocusChangeListener Implementation
	// =========================================================================

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			if (view == titleField) {
				// Opens the soft keyboard as soon as the title field gains focus.
				showVirtualKeyboard(titleField, 0);
			}
		}
	}

	// =========================================================================
	// OnEditorActionListener Implementation
	// =========================================================================

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean result = false;
		
		boolean enterPushed = false;
		// Done from the soft keyboard and a hardware Enter key-down both count; the key-up half of
		// Enter returns false.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			enterPushed = true;
		} else if (event != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int keycode = event.getKeyCode();
				if (keycode == KeyEvent.KEYCODE_ENTER) {
					enterPushed = true;
				}
			}
		}
		
		if (enterPushed) {
			if (positiveButton.isEnabled()) {
				dismiss(1);
			}
			// The action is reported as handled even when the button is disabled, so the field
			// does not act on it further.
			result = true;
		}
		
		return result;
	}
}
