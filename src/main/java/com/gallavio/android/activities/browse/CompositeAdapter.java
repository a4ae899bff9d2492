/*
 * Presents several TypedAdapter sections as one RecyclerView list, in registration order, and lets
 * sections be switched on and off. Each global position is turned into a section-local one by
 * walking the enabled sections and subtracting each one's item count until the position falls
 * inside a section. That section then answers for ids, view types, binding and item info. View
 * holders are created by the enabled section whose ViewTypeSet claims the requested view type.
 * SectionRegistry holds the shared state (ordered entries, view-type lookup, cached enabled
 * adapters), and a per-section observer turns a section's full data change into a full refresh
 * here.
 */
package com.gallavio.android.activities.browse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeAdapter extends RecyclerView.Adapter implements SectionSource {

    /**
     * Single owner of section order, enabled flags and the view-type lookup; every
     * position-mapping method reads from it.
     */
    private final SectionRegistry sections;

    public CompositeAdapter() {
        this.sections = new SectionRegistry();
        // Stable ids come straight from the owning section's getItemId, so ids from different
        // sections must not collide or RecyclerView may treat distinct rows as the same item.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Sums enabled sections only; with section counts 1, 0 and 20 the list shows 21 rows.
        int count = 0;
        for (RecyclerView.Adapter section : activeSections()) {
            count += section.getItemCount();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // With counts 1 and 20, position 5 skips the first section (5 is not below 1, leaving 4)
        // and returns the second section's getItemId(4).
        for (RecyclerView.Adapter section : activeSections()) {
            int count = section.getItemCount();
            // Negative positions and empty sections are skipped without changing the position, so
            // a negative position ends in NO_ID.
            if (position < 0 || count <= 0) {
                continue;
            }
            if (position < count) {
                return section.getItemId(position);
            }
            position -= count;
        }

        // Reached when the position lies past the last enabled section.
        return RecyclerView.NO_ID;
    }

    @Override
    public final int getItemViewType(int index) {
        // Checks each entry's enabled flag directly instead of using the cached active list, but
        // maps positions the same way as getItemId.
        for (SectionEntry section : sections.getEntries()) {
            if(section.enabled) {
                int count = section.adapter.getItemCount();
                if (index < count) {
                    return section.adapter.getItemViewType(index);
                }
                index -= count;
            }
        }
        // Fallback for a position beyond every enabled section.
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Forwarded to every section, enabled or not, so a section such as MosaicAdapter holds its
        // RecyclerView even while hidden.
        super.onAttachedToRecyclerView(recyclerView);
        for (SectionEntry section : sections.getEntries()) {
            section.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders from onCreateViewHolder carry no views to fill.
        if(holder instanceof EmptyViewHolder){
            // Do not bind View in emptyViewHolder as we have no ViewData container
            return;
        }
        for (SectionEntry section : sections.getEntries()) {
            if(!section.enabled){
                continue;
            }
            int sectionSize = section.adapter.getItemCount();
            if (position >= sectionSize) {
                position -= sectionSize;
                continue;
            }
            // A holder whose view type the owning section does not declare is left unbound rather
            // than passed to the wrong adapter.
            if(section.adapter.getViewTypes().supportsViewType(holder.getItemViewType())){
                // Only bind an adapter that supports the ViewHolder's ViewType
                section.adapter.onBindViewHolder(holder, position);
            }
            // Stops at the owning section, so at most one section binds each position.
            break;
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Disabled sections are passed over; if two sets claimed the same id, the one reached
        // first in HashMap iteration order would create the holder.
        for (Map.Entry<ViewTypeSet, SectionEntry> entry : sections.getViewTypeMap().entrySet()){
            if(entry.getKey().supportsViewType(viewType)){
                SectionEntry sectionEntry = entry.getValue();
                if(sectionEntry.enabled) {
                    return sectionEntry.adapter.onCreateViewHolder(parent, viewType);
                }
            }
        }
        // Viewtype not found, report exception info to crashlytics and return empty view (no binded data)
        logUnknownViewType(viewType);
        // Returns a blank holder so the list keeps working; onBindViewHolder skips it.
        return new EmptyViewHolder(parent.getContext());
    }

    private void logUnknownViewType(int viewType) {
        // Records a non-fatal exception listing type names, not ids, e.g. "Looking for viewType: 5
        // Supported View Types: [picOfTheDay_viewType], Active View Types: " when the only section
        // is disabled.
        String message = "Looking for viewType: "+viewType;
        StringBuilder activeViewTypes = new StringBuilder("Active View Types: ");
        StringBuilder allSupportedViewTypes = new StringBuilder("Supported View Types: ");
        for (Map.Entry<ViewTypeSet, SectionEntry> setEntry : sections.getViewTypeMap().entrySet()) {
            allSupportedViewTypes.append(describeViewTypes(setEntry.getKey()));
            allSupportedViewTypes.append(",");
            if(setEntry.getValue().enabled) {
                activeViewTypes.append(describeViewTypes(setEntry.getKey()));
                activeViewTypes.append(",");
            }
        }
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(message+" "+allSupportedViewTypes+" "+activeViewTypes));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Forwarded to all sections so each can release its own state; PicOfTheDayAdapter disposes
        // its subscriptions here.
        for (SectionEntry section : sections.getEntries()) {
            section.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    public void addSection(TypedAdapter adapter) {
        // New sections start enabled and are placed after those already added; adding the same
        // adapter twice creates two entries.
        sections.register(adapter);
        // Only onChanged is overridden, so a section's notifyDataSetChanged refreshes the whole
        // composite, while its item-range notifications reach the observer's empty defaults and
        // are not forwarded.
        adapter.registerAdapterDataObserver(new DataChangeObserver());
    }

    public void setSectionEnabled(TypedAdapter adapter, boolean enabled) {
        // An unknown adapter is ignored by setActive, yet the full refresh still runs.
        sections.setActive(adapter, enabled);
        notifyDataSetChanged();
    }

    public void addSection(TypedAdapter adapter, boolean enabled) {
        addSection(adapter);
        // Registers as enabled first, then applies the flag, without any notify call, unlike
        // setSectionEnabled.
        sections.setActive(adapter, enabled);
    }

    public boolean hasSection(TypedAdapter adapter) {
        // True only for a registered adapter whose section is enabled; a registered but disabled
        // section reports false.
        return sections.isActive(adapter);
    }

    private List<TypedAdapter> activeSections() {
        // Cached list, rebuilt after register or setActive clears it.
        return sections.getActiveAdapters();
    }

    private String describeViewTypes(ViewTypeSet types) {
        // Gives the type names, the map keys, e.g. "[picOfTheDay_viewType]", not the numeric ids.
        return types.types.keySet().toString();
    }

    @Override
    public ItemInfo findItemInfo(int position) {
        // Same position walk as getItemId; the owning section answers only if it implements
        // SectionSource, otherwise the result is null, as it is for a position past the end.
        for (RecyclerView.Adapter<?> section : activeSections()) {
            int count = section.getItemCount();
            if (position < 0 || count <= 0) {
                continue;
            }
            if (position < count) {
                if(section instanceof SectionSource){
                    return ((SectionSource) section).findItemInfo(position);
                }
                return null;
            }
            position -= count;
        }
        return null;
    }

    public void setColumnCount(int columnCount) {
        // Reaches every MosaicAdapter section, enabled or not, and sends no notify, so existing
        // cell sizes change only when those cells are bound again.
        for(SectionEntry section : sections.getEntries()){
            if(section.adapter instanceof MosaicAdapter) {
                ((MosaicAdapter) section.adapter).setColumns(columnCount);
            }
        }
    }

    /*
        allows client to check if the viewTypes registered in the container are supported
     */
    public static class ViewTypeSet {
        /**
         * Maps view type names to the numeric ids RecyclerView sees, held as the map given; with
         * no equals or hashCode, each ViewTypeSet instance is a separate key in the registry's
         * map.
         */
        private final Map<String, Integer> types;

        public ViewTypeSet(Map<String, Integer> types){
            this.types = types;
        }

        /**
         * Linear scan of the ids; each Integer is unboxed for the comparison, so equal values
         * match.
         */
        public boolean supportsViewType(int viewType) {
            for(Map.Entry<String, Integer> entry : types.entrySet()){
                if(entry.getValue() == viewType){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One registered section; the enabled flag is its only mutable part.
     */
    private static class SectionEntry {
        private final TypedAdapter adapter;
        private boolean enabled;

        SectionEntry(TypedAdapter adapter, boolean enabled) {
            this.adapter = adapter;
            this.enabled = enabled;
        }
    }

    /*
        Adapter that declares the ViewTypeSet it supports
     */
    public static abstract class TypedAdapter<VH extends RecyclerView.ViewHolder> extends SelectionAdapter<VH> {
        /**
         * The ids returned here decide which section may create and bind a view type, so they must
         * include every value the adapter's getItemViewType returns.
         */
        public abstract ViewTypeSet getViewTypes();
        public int cachedPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Holder around a bare View, used when no enabled section claims a view type.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(Context context) {
            super(new View(context));
        }
    }

    /**
     * Keeps entries in registration order, which is also display order.
     */
    private static class SectionRegistry {

        private final ArrayList<SectionEntry> entries;
        private final Map<ViewTypeSet, SectionEntry> viewTypeMap;
        /**
         * Null means stale; getActiveAdapters rebuilds it on demand.
         */
        private ArrayList<TypedAdapter> activeCache;

        public SectionRegistry() {
            this.entries = new ArrayList<>();
            this.viewTypeMap = new HashMap<>();
        }

        private List<SectionEntry> getEntries() {
            return entries;
        }

        private List<TypedAdapter> getActiveAdapters() {
            if (activeCache == null) {
                activeCache = new ArrayList<>();
                for (SectionEntry section : entries) {
                    if (section.enabled) {
                        activeCache.add(section.adapter);
                    }
                }
            }
            return activeCache;
        }

        private void register(TypedAdapter adapter) {
            SectionEntry entry = new SectionEntry(adapter, true);
            // Keyed by the set instance returned now; if getViewTypes builds a new object on each
            // call, only this instance is in the map.
            viewTypeMap.put(adapter.getViewTypes(), entry);
            entries.add(entry);
            activeCache = null;
        }

        private void setActive(RecyclerView.Adapter adapter, boolean enabled) {
            for (SectionEntry section : entries) {
                // Changes the first entry whose adapter equals the given one; later duplicates
                // keep their flag, and an unknown adapter changes nothing.
                if (section.adapter.equals(adapter)) {
                    section.enabled = enabled;
                    activeCache = null;
                    return;
                }
            }
        }

        private boolean isActive(RecyclerView.Adapter adapter) {
            for (SectionEntry section : entries) {
                if (section.adapter.equals(adapter)) {
                    return section.enabled;
                }
            }
            return false;
        }

        public Map<ViewTypeSet, SectionEntry> getViewTypeMap() {
            return viewTypeMap;
        }
    }

    /**
     * Turns a section's full change into a full change of the composite, so counts and positions
     * are recomputed.
     */
    private class DataChangeObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    }
}
