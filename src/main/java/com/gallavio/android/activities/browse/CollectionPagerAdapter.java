/*
 * Supplies one preview fragment per collection item to a ViewPager through
 * FragmentStatePagerAdapter. Each fragment is the config object of the media-type plugin that
 * matches the item's view type, and it receives the collection id and its own position. Fragments
 * made by getItem are cached by position so that getFragment can return the live one.
 * instantiateItem records each page object's position, and destroyItem clears both records.
 */
package com.gallavio.android.activities.browse;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.media.MediaTypePlugin;
import app.media.MediaTypePluginRegistry;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.client.collection.CollectionSource;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.ui.VersionInfo;
import com.gallavio.util.BitmapUtils;

import java.util.HashMap;

public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps each instantiated page object back to its position. Entries are removed in destroyItem.
     */
    private final HashMap<Object, Integer> itemIndices = new HashMap<Object, Integer>();
    /**
     * Fragments by position, filled by getItem and cleared in destroyItem. On a miss, getFragment
     * creates a new fragment and caches it.
     */
    private final SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();

    private final CollectionSource collection;
    private final Long collectionId;

    public CollectionPagerAdapter(Context ctx,
                                  FragmentManager fm,
                                  CollectionSource collection,
                                  Long collectionId) {
        super(fm);
        this.collection = collection;
        this.collectionId = collectionId;
    }

    @Override
    public Fragment getItem(int position) {
        CollectionItemPreviewFragment fragment = createFragment(position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    public CollectionItemPreviewFragment createFragment(int position) {
        // The item's view-type enum ordinal is turned back into a type name to look up the plugin.
        // The plugin's config is then cast to the preview fragment.
        MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(ViewTypes.getTypeName(collection.getItemViewType(position).ordinal()));
        CollectionItemPreviewFragment fragment =  (CollectionItemPreviewFragment) plugin.getConfig();

        fragment.setCollectionId(collectionId);
        fragment.setCollectionPosition(position);

        // Only plugins that report support get a resource attached.
        if (plugin.isSupported())
            setFragmentTitle(fragment, position);

        return fragment;
    }

    public Fragment getFragment(int position) {
        Fragment fragment = fragmentCache.get(position);
        return fragment == null ? getItem(position) : fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        itemIndices.remove(object);
        fragmentCache.remove(position);
        // An IllegalStateException from the base removal is swallowed. Both local records are
        // already cleared by then.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public int getCount() {
        return collection.getItemsCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        itemIndices.put(fragment, Integer.valueOf(position));
        return fragment;
    }

    protected void setFragmentTitle(CollectionItemPreviewFragment fragment, int position) {
        String label = collection.getItemMediaType(position);
        // The item's media type is preferred, and the item label is used only when the media type
        // is null.
        if (label == null) {
            label = collection.getItemLabel(position);
        }

        final String filename = label;
        // The lambda defers the bitmap download until VersionInfo invokes the supplier.
        VersionInfo.VersionSupplier supplier = () -> BitmapUtils.INSTANCE.downloadBitmap(filename);

        VersionInfo versionInfo = new VersionInfo((String) null);
        versionInfo.matches(supplier);
        fragment.setResource(versionInfo);
    }
}
