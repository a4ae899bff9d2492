package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.ui.application.AppSession;

import java.util.List;

import bd.com.robi.mydrive.R;

/**
 * AlertDialogController implements a generic alert view.
 */
public final class AlertDialogController extends ViewController implements View.OnClickListener {

	/**
	 * A single selectable item shown in the list area of the generic alert view.
	 */
	public static class CheckItem {
		private boolean checked;
		private String title;
		private String subtitle;
		private int maxLines;
		private Bitmap image;

		/**
		 * Class for encapsulating metadata related to a single list item within the generic alert view.
		 * @param titleResId The resource ID for the alert item's title.
		 * @param checked The initial selected state of this item.
		 */
		public CheckItem(int titleResId, boolean checked) {
			// A resource-based item has no subtitle and reads its title through the application
			// session's resources.
			this(AppSession.getInstance().getResources().getString(titleResId), null, checked);
		}

		/**
		 * Class for encapsulating metadata related to a single list item within the generic alert view.
		 * @param title The title string to display in the view.
		 * @param subtitle An optional subtitle string to display in the view, below the title string.
		 * @param checked The initial selected state of this item.
		 */
		public CheckItem(String title, String subtitle, boolean checked) {
			// Null texts are stored as "" so the view code can test length without null checks.
			this.title = (title == null) ? "" : title;
			this.subtitle = (subtitle == null) ? "" : subtitle;
			this.checked = checked;
			// -1 means no line limit; see the maxLines > 0 check when rows are built.
			this.maxLines  = -1;
		}

		/**
		 * Gets whether or not the item is marked as selected.
		 * @return true if item is selected, false otherwise.
		 */
		public boolean isChecked() {
			return checked;
		}

		/**
		 * Indicates whether or not the item is marked as selected.
		 * @param checked The new selected state for this item.
		 */
		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		/**
		 * Sets the maximum number of lines for the item's title
		 * @param lines The new maximum value.
		 */
		public void setMaxLines(int lines) {
			maxLines = lines;
		}
	}

	private List<CheckItem> items;
	private String title = "";
	private String message = "";
	// button labels indexed 0 = negative, 1 = positive, 2 = action
	private String[] buttonLabels = new String[3];
	private int itemStyle = 0;
	private boolean multiSelect;
	private boolean requireSelection;
	private LinearLayout itemList;
	private TextView negativeButton;
	private TextView positiveButton;
	private TextView actionButton;

	/**
	 * Instantiates a new instance of AlertDialogController.
	 */
	public AlertDialogController() {
		super();

		// Every label starts as "" so the length checks in onCreateContentView and pickResult
		// never meet null.
		for (int i = 0; i < buttonLabels.length; i++) {
			buttonLabels[i] = "";
		}
	}

	@Override
	public void dismiss() {
		// A plain dismiss reports the first configured button in the order negative, positive,
		// action. With no buttons it reports the first item (1000). With neither it reports 0. For
		// example, an alert with only a positive label dismisses with 1.
		dismiss(pickResult());
	}

	/**
	 * Sets the visual style for list items in the alert.
	 * @param style The list item style.
	 */
	public void setItemStyle(int style) {
		itemStyle = style;
	}

	@Override
	public int getModalTheme() {
		return R.style.Theme_RPC_Light_Dialog_Alert;
	}

	/**
	 * Implementation of OnClickListener method.
	 */
	@Override
	public void onClick(View view) {
		if (view == positiveButton) {
			dismiss(1);
		} else if (view == actionButton) {
			dismiss(2);
		} else if (view == negativeButton) {
			dismiss(0);
		} else if (view.getTag() instanceof CheckItem) {
			CheckItem item = (CheckItem)view.getTag();
			if (multiSelect) { // update the 'checked' state of all items based on which one was tapped
				// While requireSelection is false, tapping an item that is already checked is
				// ignored, so the alert stays open and nothing changes.
				if (!requireSelection && item.isChecked()) {
					return;
				}
				
				int itemIndex = 0;
				// Every item is cleared first, so the toggle below always leaves exactly the
				// tapped item checked.
				for (int i = 0; i < items.size(); i++) {
					CheckItem otherItem = items.get(i);
					otherItem.setChecked(false);
					// Child i of itemList is assumed to be the row for items.get(i). This holds
					// because onCreateContentView adds one row per item, in list order.
					updateCheckImage(itemList.getChildAt(i), false);
					if (otherItem == item) {
						itemIndex = i;
					}
				}

				// The item was just cleared in the loop, so this always sets it to true.
				item.setChecked(!item.isChecked());
				updateCheckImage(view, item.isChecked());

				// Item results are offset by 1000 so they never collide with the button results 0,
				// 1, 2 or the link result 3. For example, the third item gives 1002.
				final int result = 1000 + itemIndex;
				// The 250 ms delay lets the newly set check image draw before the alert closes
				// with the item's result.
				view.postDelayed(new Runnable() {

					/**
					 * Implementation Runnable run method.
					 */
					@Override
					public void run() {
						dismiss(result);
					}
				}, 250);
			} else { // simply toggle the 'checked' state
				item.setChecked(!item.isChecked());
				updateCheckImage(view, item.isChecked());
			}
		}
	}

	/**
	 * Overrides ViewController.onCreateContentView.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.alert_layout, container, false);
		
		// update the title
		View titleBar = view.findViewById(R.id.title_bar);
		// An empty title hides the whole title bar, not just the text.
		if (title.length() > 0) {
			((TextView)view.findViewById(R.id.title)).setText(title);
		} else {
			// if no title text is available, hide the header bar
			titleBar.setVisibility(View.GONE);
		}
		
		// update the message
		TextView messageView = (TextView)view.findViewById(R.id.message);
		if (message.length() > 0) {
			Spanned spanned;
			
			// On API 24 and later the mode flag is required. Older releases only have the
			// one-argument form, which is deprecated, hence the suppression on this method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
			}
			else {
				spanned = Html.fromHtml(message);
			}
			// The spans are copied into a mutable builder so the URL spans can be swapped out. The
			// builder has the same length as spanned, so the range below covers all of it.
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
			URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class); 
			for(URLSpan span : urls) 
			{ 
			    replaceUrlSpan(strBuilder, span);
			}
			messageView.setText(strBuilder);
			// Without LinkMovementMethod the TextView does not route taps to the ClickableSpans,
			// so links would do nothing.
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			messageView.setVisibility(View.VISIBLE);
		} else {
			// if no message value is available, hide the message area
			messageView.setVisibility(View.GONE);
		}
		
		// update the buttons
		positiveButton = (TextView)view.findViewById(R.id.positive);
		// A button is shown and wired to this listener only when its label is non-empty. Hidden
		// buttons get no listener.
		if (buttonLabels[1].length() > 0) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(buttonLabels[1]);
			positiveButton.setOnClickListener(this);
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		
		actionButton = (TextView)view.findViewById(R.id.action);
		if (buttonLabels[2].length() > 0) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(buttonLabels[2]);
			actionButton.setOnClickListener(this);
		} else {
			actionButton.setVisibility(View.GONE);
		}
		
		negativeButton = (TextView)view.findViewById(R.id.negative);
		if (buttonLabels[0].length() > 0) {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(buttonLabels[0]);
			negativeButton.setOnClickListener(this);
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		itemList = (LinearLayout)view.findViewById(R.id.itemList);
		// determine whether the check images should be shown for the items
		boolean hideCheckImages = false;
		// A null or empty item list hides the list container entirely.
		if (items != null && items.size() > 0) {
			// Style 3 never shows check images. Style 0 shows them only if at least one item
			// starts checked. Any other style always shows them.
			switch (itemStyle) {
				case 3:
					hideCheckImages = true;
					break;
				case 0:
					hideCheckImages = true;
					for (CheckItem item : items) {
						if (item.isChecked()) {
							hideCheckImages = false;
							break;
						}
					}
					break;
				default:
					break;
			}

			for (CheckItem item : items) {
				View itemView = inflater.inflate(R.layout.alert_check_item, itemList, false);
				TextView title = (TextView)itemView.findViewById(R.id.title);
				TextView subtitle = (TextView)itemView.findViewById(R.id.subtitle);
				ImageView image = (ImageView)itemView.findViewById(R.id.image);

				if (item.image != null) {
					image.setImageBitmap(item.image);
					image.setVisibility(View.VISIBLE);
				} else {
					image.setVisibility(View.GONE);
				}

				if (item.title.length() > 0) {
					title.setText(item.title);
					// maxLines defaults to -1, and any value of 0 or less leaves the title's line
					// count unrestricted.
					if (item.maxLines > 0) {
						title.setLines(item.maxLines);
						title.setEllipsize(TextUtils.TruncateAt.END);
					}
				} else {
					title.setVisibility(View.GONE);
				}

				if (item.subtitle.length() > 0) {
					subtitle.setText(item.subtitle);
				} else {
					subtitle.setVisibility(View.GONE);
				}

				if (hideCheckImages) {
					((ImageView)itemView.findViewById(R.id.check_image)).setVisibility(View.GONE);
				} else {
					updateCheckImage(itemView, item.isChecked());
				}

				itemView.setOnClickListener(this);
				// The tag carries the CheckItem back to onClick, which uses it to tell item rows
				// apart from the buttons.
				itemView.setTag(item);

				itemList.addView(itemView);
			}
		} else {
			itemList.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Overrides Fragment.onCreateDialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Tapping outside the alert cancels it.
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			/**
			 * Implementation of DialogInterface.OnShowListener method.
			 */
			@Override
			public void onShow(DialogInterface dialog) {
				// This runs once the dialog is shown, when the views have been laid out, so the
				// heights read below are real rather than 0.
				View view = AlertDialogController.this.getView();
				View focus = null;
				
				// determine which view should get focus
				if (items != null && items.size() > 0) { // check items always have focus, if available 
					// When items exist, the first row always takes focus, even if buttons are
					// visible.
					focus = itemList.getChildAt(0);
				} else if (positiveButton.getVisibility() == View.VISIBLE) {
					focus = positiveButton;
				} else if (actionButton.getVisibility() == View.VISIBLE) {
					focus = actionButton;
				} else if (negativeButton.getVisibility() == View.VISIBLE) {
					focus = negativeButton;
				}
				if (focus != null) {
					focus.requestFocus();
				}
				
				// show/hide the top and bottom separators depending on whether the scrollview needs to scroll
				View topSep = view.findViewById(R.id.top_separator);
				View bottomSep = view.findViewById(R.id.bottom_separator);
				ScrollView sv = (ScrollView)view.findViewById(R.id.scrollview);
				View contentView = view.findViewById(R.id.scrollable_content);
				
				// Clamped at 0 in case the padding exceeds the ScrollView height. For example, a
				// height of 400 with 16 + 16 padding leaves 368; content 500 high then overflows
				// and the separators show.
				int available = Math.max(sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom(), 0);
				boolean overflow = available < contentView.getHeight();
				
				// INVISIBLE rather than GONE keeps the separators' space, so the layout does not
				// shift between the two states.
				topSep.setVisibility(overflow ? View.VISIBLE : View.INVISIBLE);
				bottomSep.setVisibility(overflow ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		return dialog;
	}
	
	/**
	 * Displays an alert whose texts are taken from string resources.
	 * @param titleResId The resource ID of a string to use for the alert's title.
	 * @param messageResId  The resource ID of a string to use for the alert's body text.
	 * @param settingsResId  The resource ID of a string to use for the positive button label.
	 * @param handler  A handler to call when the alert has been dismissed.
	 */
	public static void showAlertFromResources(int titleResId, int messageResId, int settingsResId, PresentationCompletionHandler handler) {
		Activity activity = AppSession.getInstance().getActivity();
		// A resource ID of 0 or less means the text is absent. It becomes null, then "", and that
		// part of the alert is hidden.
		String title = (titleResId > 0) ? activity.getResources().getString(titleResId) : null;
		String message = (messageResId > 0) ? activity.getResources().getString(messageResId) : null;
		String settingsBtnTitle = (settingsResId > 0) ? activity.getResources().getString(settingsResId) : null;
		
		showTwoButtonAlert(title, message, settingsBtnTitle, handler);	
	}
	
	/**
	 * Displays the alert with the supplied title, message and positive button texts.
	 * @param titleResId The resource ID of a string to use for the alert's title.
	 * @param message The message text of the alert.
	 * @param positiveResId The resource ID of the label text of the positive button.
	 */
	public static void showAlertWithTitleResource(int titleResId, String message, int positiveResId,
			PresentationCompletionHandler handler) {
		Activity activity = AppSession.getInstance().getActivity();

		String title = (titleResId > 0) ? activity.getResources().getString(titleResId) : null;
		String positiveBtnTitle = (positiveResId > 0) ? activity.getResources().getString(positiveResId) : null;

		showTwoButtonAlert(title, message, positiveBtnTitle, handler);
	}

	/**
	 * Displays the alert with the supplied title, message. positiveButton, and negativeButtons texts
	 * @param titleResId The resource ID of a string to use for the alert's title.
	 * @param message The message text of the alert.
	 * @param positiveResId The resource ID of the label text of the positive button.
	 * @param negativeResId The resource ID of the label text of the negative button.
	 */
	public static void showAlertWithTitleResourceAndButtons(int titleResId, String message, int positiveResId, int negativeResId,
			PresentationCompletionHandler handler) {
		Activity activity = AppSession.getInstance().getActivity();

		// Unlike the other helpers, the title ID here is looked up unconditionally, so it must
		// name an existing string resource.
		String title = activity.getResources().getString(titleResId);
		String positiveBtnTitle = (positiveResId>0) ? activity.getResources().getString(positiveResId) : null;
		String negativeBtnTitle = (negativeResId>0) ? activity.getResources().getString(negativeResId) : null;

		showAlert(title, message, positiveBtnTitle, negativeBtnTitle, handler);
	}

	/**
	 * Displays a list-style alert whose texts are taken from string resources.
	 * @param titleResId The resource ID of a string to use for the alert's title.
	 * @param messageResId The resource ID of a string to use for the alert's body text.
	 * @param positiveResId The resource ID of a string to use for the positive button label.
	 * @param negativeResId The resource ID of a string to use for the negative button label.
	 * @param items A list of items to show in the alert.
	 * @param handler A completion handler for when the alert is dismissed.
	 */
	public static void showListAlertFromResources(int titleResId, int messageResId, int positiveResId,
	                                              int negativeResId, List<CheckItem> items, PresentationCompletionHandler handler) {
		Activity activity = AppSession.getInstance().getActivity();
		String message = (messageResId > 0) ? activity.getResources().getString(messageResId) : null;

		showListAlertWithTitleResource(titleResId, message, positiveResId, negativeResId, items, handler);
	}

	/**
	 * Displays a list-style alert with a title taken from a string resource.
	 * @param titleResId The resource ID of a string to use for the alert's title.
	 * @param message The message text of the alert.
	 * @param positiveResId The resource ID of a string to use for the positive button label.
	 * @param negativeResId The resource ID of a string to use for the negative button label.
	 * @param items A list of items to show in the alert.
	 * @param handler A completion handler for when the alert is dismissed.
	 */
	public static void showListAlertWithTitleResource(int titleResId, String message, int positiveResId,
	                                                  int negativeResId, List<CheckItem> items, PresentationCompletionHandler handler) {
		Activity activity = AppSession.getInstance().getActivity();

		String title = (titleResId > 0) ? activity.getResources().getString(titleResId) : null;
		String positiveTitle = (positiveResId > 0) ? activity.getResources().getString(positiveResId) : null;
		String negativeTitle = (negativeResId > 0) ? activity.getResources().getString(negativeResId) : null;
		showListAlert(title, message, positiveTitle, negativeTitle, items, handler);
	}
	
	/**
	 * Displays the alert with the supplied values.
	 * @param title The title string to display in the view.
	 * @param message  The body message to display in the view.
	 * @param positiveButton  The label text for the positive button.
	 * @param handler   A block to be executed when the alert is dismissed.
	 */
	public static void showTwoButtonAlert(final String title, final String message, final String positiveButton,
	                                     final PresentationCompletionHandler handler) {
		// Building and showing the alert is posted to the UI thread, so these helpers can be
		// called from any thread.
		AppSession.getInstance().runOnUiThread(new Runnable() {

			/**
			* Implementation Runnable method.
			*/
			@Override
			public void run() {
				AlertDialogController alert = new AlertDialogController();

				alert.setTitle(title);
				alert.setMessage(message);
				alert.setButtonLabel(positiveButton, 1);

				// Style 2 has no special case, so any items would always show checkbox images.
				// These alerts set no items, though.
				alert.setItemStyle(2);
				alert.showModal(handler);
			}
		});
	}

	/**
	 * Displays the alert with the supplied values.
	 * @param title The title string to display in the view.
	 * @param message  The body message to display in the view.
	 * @param positiveButton  The label text for the positive button.
	 * @param negativeButton  The label text for the negative button.
	 * @param handler   A block to be executed when the alert is dismissed.
	 */
	public static void showAlert(final String title, final String message, final String positiveButton,
			final String negativeButton, final PresentationCompletionHandler handler) {
		AppSession.getInstance().runOnUiThread(new Runnable() {

			/**
			 * Implementation Runnable method.
			 */
			@Override
			public void run() {
				AlertDialogController alert = new AlertDialogController();

				alert.setTitle(title);
				alert.setMessage(message);
				alert.setButtonLabel(negativeButton, 0);
				alert.setButtonLabel(positiveButton, 1);

				alert.setItemStyle(2);
				alert.showModal(handler);
			}
		});
	}

	/**
	 * Launches an alert dialog on a given activity context
	 * @param activity The given activity.
	 * @param title The title string to display in the view.
	 * @param message  The body message to display in the view.
	 * @param positiveButton  The label text for the positive button.
	 * @param handler   A block to be executed when the alert is dismissed.
	 */
	@SuppressWarnings("unused")
	public static void showAlertOnActivity(final Activity activity, final String title, final String message, final String positiveButton,
			final PresentationCompletionHandler handler) {
		activity.runOnUiThread(new Runnable() {

			/**
			 * Implementation Runnable method.
			 */
			@Override
			public void run() {
				AlertDialogController alert = new AlertDialogController();

				alert.setTitle(title);
				alert.setMessage(message);
				alert.setButtonLabel(positiveButton, 1);

				alert.setItemStyle(2);
				// A FragmentActivity presents the alert through its own fragment manager.
				// Otherwise the default overload of showModal is used.
				if (activity instanceof FragmentActivity) {
					alert.showModal(((FragmentActivity) activity).getSupportFragmentManager(), handler);
				}
				else {
					alert.showModal(handler);
				}
			}
		});
	}

	public static void showListAlert(final String title, final String message, final String positiveButton,
			final String negativeButton, final List<CheckItem> items,
			final PresentationCompletionHandler handler) {
		AppSession.getInstance().runOnUiThread(new Runnable() {

			/**
			 * Implementation Runnable method.
			 */
			@Override
			public void run() {
				AlertDialogController alert = new AlertDialogController();

				alert.setTitle(title);
				alert.setMessage(message);
				alert.setButtonLabel(positiveButton, 1);
				alert.setButtonLabel(negativeButton, 0);
				alert.setItems(items);
				// Style 1 falls into the default branches, so every item shows a checked or
				// unchecked checkbox.
				alert.setItemStyle(1);
				alert.showModal(handler);
			}
		});
	}

	/**
	 * Sets the title string to display in the view.
	 * @param title The new title string.
	 */
	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}
	
	/**
	 * Sets the message value for the alert.
	 * @param message The message to display in the view.
	 */
	public void setMessage(String message) {
		this.message = (message == null) ? "" : message;
	}
	
	/**
	 * Sets the label for an alert button.
	 * @param label The label to for the supplied button.
	 * @param index The index of the button to update: 0 for negative, 1 for positive, 2 for action.
	 */
	public void setButtonLabel(String label, int index) {
		// The index must be 0, 1 or 2, otherwise the array access throws. A null label is stored
		// as "", which hides that button.
		buttonLabels[index] = (label == null) ? "" : label;
	}
	
	/**
	 * Sets the items to display in the content area of the alert.
	 * @param items The items to display in the view.
	 */
	public void setItems(List<CheckItem> items) {
		// The list is kept by reference. Taps call setChecked on the caller's own CheckItem
		// objects, so the caller can read the final states after dismissal.
		this.items = items;
	}

	/**
	 * Sets the multiselect property for items in the view. When true, tapping an item will cause
	 * only that item to be selected. When false, simultaneously selected items are allowed.
	 * @param multisel The new multiselect value.
	 */
	public void setMultiSelect(boolean multisel) {
		multiSelect = multisel;
	}

	/**
	 * Replaces the supplied URLSpan with a clickable span that opens its URL and dismisses the alert.
	 * @param strBuilder The builder instance used to modify the message text.
	 * @param span The URLSpan instance that was converted.
	 */
	protected void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
		// Start, end and flags are read before the URL span is removed, because they cannot be
		// queried afterwards.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		// A link tap opens the URL with an ACTION_VIEW intent and then dismisses with result 3. If
		// starting the activity throws, dismiss is not reached and the alert stays open.
		ClickableSpan clickable = new ClickableSpan() {
		      @Override
		      public void onClick(View view) {
		    	  try {
		    	      String url = span.getURL();
		    	      Intent canvasIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		    	      AlertDialogController.this.getActivity().startActivity(canvasIntent);
		    	      
		    	      dismiss(3);
		    	  } catch (Exception e) {
		          }
		      }
		};
		// The clickable span covers the same range with the same flags, so the link keeps its
		// position and styling behaviour.
		strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
	}

	/**
	 * Chooses the result for a dismissal that did not come from a button or item tap. It must stay
	 * consistent with the 0/1/2 and 1000+index codes that onClick uses.
	 */
	private int pickResult() {
		if (buttonLabels[0].length() > 0) {
			return 0;
		}
		if (buttonLabels[1].length() > 0) {
			return 1;
		}
		if (buttonLabels[2].length() > 0) {
			return 2;
		}
		if (items != null && items.size() > 0) {
			return 1000;
		}
		return 0; 
	}

	/**
	 * Sets the check indicator on a row as its background. Style 0 shows a checkmark only when
	 * checked and clears it otherwise. Style 3 hides the indicator. Every other style shows a
	 * checkbox that is on or off.
	 */
	private void updateCheckImage(View view, boolean checked) {
		ImageView imageView = (ImageView)view.findViewById(R.id.check_image);
		getResources();
		Drawable checkImage = null;

		// In style 0 an unchecked item leaves checkImage null, so the background is cleared rather
		// than showing an empty box.
		if (itemStyle == 0) {
			if (checked) {
				checkImage = ContextCompat.getDrawable(getContext(), R.drawable.icon_check_checked);
			}
		} else if (itemStyle == 3) {
			// no check images...
			imageView.setVisibility(View.GONE);
		} else if (checked) {
			checkImage = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_on_background);
		} else {
			checkImage = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_off_background);
		}

		// Style 3 has already hidden the image, so its background is left untouched.
		if (itemStyle != 3) {
			imageView.setBackground(checkImage);
		}

	}
}
