package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager with one page per row of a cursor. The subclass builds the page of the row the cursor
 * is moved to; pages are kept while the pager shows them.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private Cursor cursor;
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager, Cursor cursor) {
        super(fragmentManager);
        this.context = context;
        this.cursor = cursor;
    }

    /**
     * The page of the row the cursor is moved to.
     */
    public abstract Fragment createFragment(Context context, Cursor items);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Replaces the rows; the pages are built again for the new cursor.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        pages.clear();
        notifyDataSetChanged();
    }

    /**
     * The page at the position, built if the pager does not show it yet.
     */
    public Fragment getOrCreateFragment(int position) {
        Fragment page = pages.get(position);
        return page != null ? page : getItem(position);
    }

    @Override
    public Fragment getItem(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        Fragment page = createFragment(context, cursor);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages follow the rows of the cursor, which may have changed.
        return POSITION_NONE;
    }
}
