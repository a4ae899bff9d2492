/*
 * Checks that CompositeAdapter takes in a section added after it was already asked for its count,
 * both in the total and in the ids it reports by position. Rows is a minimal section with a fixed
 * row count and ids running on from a given first id.
 */
package com.gallavio.android.activities.browse;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The list made of sections, one after the other. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompositeAdapterTest {

    @Test
    public void aSectionAddedAfterTheListWasCountedIsListed() {
        CompositeAdapter list = new CompositeAdapter();
        list.addSection(new Rows(2, 100));
        // The count is asked for here, before the second section exists; the later assertions fail
        // if this first count were kept.
        assertEquals(2, list.getItemCount());

        list.addSection(new Rows(3, 200));

        assertEquals(5, list.getItemCount());
        // Position 4 lies past the 2 rows of the first section, so it is local position 4 - 2 = 2
        // of the second, whose id is 200 + 2 = 202.
        assertEquals(202L, list.getItemId(4));
    }

    /**
     * Rows never inspects its views; only its count, ids and view type matter to the adapter.
     */
    private static class Rows extends CompositeAdapter.TypedAdapter<RecyclerView.ViewHolder> {
        private final int count;
        private final long firstId;

        Rows(int count, long firstId) {
            this.count = count;
            this.firstId = firstId;
        }

        @Override
        public CompositeAdapter.ViewTypeSet getViewTypes() {
            // A single view type, keyed "row" with value 1.
            return new CompositeAdapter.ViewTypeSet(Collections.singletonMap("row", 1));
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public long getItemId(int position) {
            // Ids run firstId, firstId + 1, and so on; with first ids 100 and 200 the two
            // sections' ids do not overlap.
            return firstId + position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }
}
