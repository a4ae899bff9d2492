/*
 * Static helpers for the breadcrumb views: one reports whether the context's configuration lays
 * out right to left, the other measures each item an adapter builds at its natural size and
 * returns the widest.
 */
package moe.seldato.common.view.breadcrumbs;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

class BreadcrumbUtils {

	static boolean isLayoutRtl(Context context) {
		return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
	
	static int measureMaxItemWidth(Context context, ListAdapter adapter) {
		int originWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int originHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int maxWidth = 0;
		View view = null;
		FrameLayout fakeParent = null;
		int lastViewType = 0;
		int chViewType;
		for (int i=0; i<count; i++) {
			chViewType = adapter.getItemViewType(i);
			// Only views of the same type may be reused, so a type change drops the view to
			// recycle.
			if (chViewType != lastViewType) {
				view = null;
				lastViewType = chViewType;
			}
			if (fakeParent == null) {
				fakeParent = new FrameLayout(context);
			}
			view = adapter.getView(i, view, fakeParent);
			// UNSPECIFIED lets each item report its full width; an empty adapter yields 0.
			view.measure(originWidthMeasureSpec, originHeightMeasureSpec);
			int width = view.getMeasuredWidth();
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}

}
