/*
 * Shows one TextView per item in a row that scrolls sideways, with an arrow TextView before every
 * crumb after the first. The whole row is rebuilt from the items list whenever that list changes.
 * Tapping an earlier crumb, or picking a name from an arrow's popup, trims the list back to that
 * crumb and rebuilds the row before the callback is told.
 */
package moe.seldato.common.view.breadcrumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import moe.seldato.common.view.breadcrumbs.model.BreadcrumbItem;

/**
 * A row of crumbs, one per item, with an arrow between two crumbs; it scrolls sideways and keeps
 * the last crumb in sight. Tapping a crumb other than the last goes back to it; tapping the arrow
 * before a crumb that has more names lists them.
 */
public class BreadcrumbsView extends FrameLayout {

	private final HorizontalScrollView scrollView;
	private final LinearLayout crumbsLayout;
	/**
	 * getItems returns this live list; edits made through it show only when setItems or a tap
	 * rebuilds the row.
	 */
	private final List<BreadcrumbItem> items = new ArrayList<>();
	/**
	 * The raw type lets one field hold a callback for any item type; when it is null, taps only
	 * change the row.
	 */
	@SuppressWarnings("rawtypes")
	private BreadcrumbsCallback callback;

	public BreadcrumbsView(Context context) {
		this(context, null);
	}

	public BreadcrumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollView = new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		crumbsLayout = new LinearLayout(context);
		crumbsLayout.setOrientation(LinearLayout.HORIZONTAL);
		crumbsLayout.setGravity(Gravity.CENTER_VERTICAL);
		scrollView.addView(crumbsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public <T extends BreadcrumbItem> void setCallback(BreadcrumbsCallback<T> callback) {
		this.callback = callback;
	}

	public void setItems(List<? extends BreadcrumbItem> newItems) {
		// Copies into the view's own list, so later changes to the caller's list do not reach the
		// crumbs.
		items.clear();
		items.addAll(newItems);
		updateCrumbs();
	}

	public List<BreadcrumbItem> getItems() {
		return items;
	}

	private void updateCrumbs() {
		crumbsLayout.removeAllViews();
		Context context = getContext();
		// Converts eight density-independent pixels to pixels: at density 2.0 this is 16, so
		// arrows get 8 pixels on each side.
		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.size(); i++) {
			final int position = i;
			if (i > 0) {
				TextView arrow = new TextView(context);
				arrow.setText(BreadcrumbUtils.isLayoutRtl(context) ? "\u2039" : "\u203A");
				arrow.setPadding(padding / 2, padding, padding / 2, padding);
				// The arrow before crumb i lists crumb i's other names, so it is clickable only
				// when that crumb has them.
				if (items.get(i).hasMoreSelect()) {
					arrow.setOnClickListener(view -> showNamesOf(view, position));
				}
				crumbsLayout.addView(arrow);
			}
			TextView crumb = new TextView(context);
			crumb.setText(items.get(i).getSelectedItem());
			crumb.setPadding(padding, padding, padding, padding);
			// The last crumb is where the user is, so only the ones before it go back.
			if (i < items.size() - 1) {
				crumb.setOnClickListener(view -> navigateBack(position));
			}
			crumbsLayout.addView(crumb);
		}
		// Posted so the scroll runs after the new children are laid out; it scrolls to the end in
		// the reading direction so the last crumb stays visible.
		scrollView.post(() -> scrollView.fullScroll(BreadcrumbUtils.isLayoutRtl(getContext())
				? View.FOCUS_LEFT : View.FOCUS_RIGHT));
	}

	@SuppressWarnings("unchecked")
	private void navigateBack(int position) {
		BreadcrumbItem item = items.get(position);
		// Drops every crumb after the tapped one: with four items and position 1, indexes 3 and 2
		// are removed, leaving two.
		while (items.size() > position + 1) {
			items.remove(items.size() - 1);
		}
		updateCrumbs();
		if (callback != null) {
			callback.onNavigateBack(item, position);
		}
	}

	private void showNamesOf(View anchor, int position) {
		final BreadcrumbItem item = items.get(position);
		final ListPopupWindow popup = new ListPopupWindow(getContext());
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_list_item_1, item.getItems());
		popup.setAdapter(adapter);
		popup.setAnchorView(anchor);
		popup.setContentWidth(BreadcrumbUtils.measureMaxItemWidth(getContext(), adapter));
		popup.setHorizontalOffset(getResources().getDimensionPixelOffset(DimenIds.dropdown_start_padding_increase));
		popup.setVerticalOffset(getResources().getDimensionPixelOffset(DimenIds.dropdown_offset_y_fix_value));
		popup.setOnItemClickListener((parent, view, index, id) -> {
			popup.dismiss();
			selectName(position, index);
		});
		popup.show();
	}

	@SuppressWarnings("unchecked")
	private void selectName(int position, int index) {
		BreadcrumbItem item = items.get(position);
		// The crumbs after this one belonged to the old name, so they are dropped before the row
		// is rebuilt and the callback runs.
		item.setSelectedIndex(index);
		while (items.size() > position + 1) {
			items.remove(items.size() - 1);
		}
		updateCrumbs();
		if (callback != null) {
			callback.onNavigateNewLocation(item, position);
		}
	}
}
