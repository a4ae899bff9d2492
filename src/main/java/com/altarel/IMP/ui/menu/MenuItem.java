package com.altarel.IMP.ui.menu;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;
import com.altarel.util.URL;

import bd.com.robi.mydrive.R;

/**
 * Leaf item in a menu.
 *
 * A MenuItem represents an individual option with a title, optional images and associated data (an item ID and a
 * tag). It is bound to a view when its menu is displayed.
 */
public class MenuItem {
    private int itemId;
    private CharSequence title;
    private Bitmap[] images;
    private URL[] imageUrls;
    private int[] imageResources;
    private TextUtils.TruncateAt ellipsize;
    private boolean checkable;
    private boolean checked;
    private boolean enabled;

    // Resource. We use two resources: one for a dark state and one for a light (default) state
    private int defaultLayoutResource;
    /**
     * Used when the item's menu is dark; defaultLayoutResource is used otherwise and when the item
     * has no menu.
     */
    private int selectedLayoutResource;

    // String resource of the title; used instead of the title text when non-zero.
    private int titleResource;

    // Masking for the image view
    private boolean maskImages;

    // Element
    private View view;
    private ImageView imageView;
    private Bitmap placeholderImage;

    // Owner
    private Menu menu;
    private Object tag;

    /**
     * New items start enabled, not checkable, with the title truncated at the end.
     */
    MenuItem(int defaultLayoutResource, int selectedLayoutResource) {
        this.defaultLayoutResource = defaultLayoutResource;
        this.selectedLayoutResource = selectedLayoutResource;

        ellipsize = TextUtils.TruncateAt.END;

        enabled = true;
    }

    /**
     * Convenience factory method to build a menu item with a given title. The item will
     * have a view setup to display the given title.
     *
     * @param title a string representing the title of the item
     * @return a MenuItem with the specified title, which you may optionally further configure before using it
     */
    public static MenuItem withTitle(CharSequence title) {
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light, R.layout.menu_item_titled_on_dark);
        item.setTitle(title);
        return item;
    }

    /**
     * Convenience factory method to build a menu item with a given title string resource. The
     * item will have a view setup to display the given title.
     *
     * @param titleResId the ID of the string resource used as the title
     * @return a MenuItem with the specified title, which you may optionally further configure
     * before using it
     */
    public static MenuItem withTitleResource(int titleResId) {
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light, R.layout.menu_item_titled_on_dark);
        item.setTitleResource(titleResId);
        return item;
    }

    /**
     * Convenience method that returns whether the menu that hosts this item is shown with a dark appearance. If the
     * item is not part of a menu, then this method will always return <code>false</code>.
     *
     * @return <code>true</code> if our menu has a dark appearance, and <code>false</code> otherwise
     */
    private boolean isInDarkMenu() {
        return menu != null && menu.isDark();
    }

    /**
     * Determine if this item is checkable.
     *
     * @return <code>true</code> if this item is checkable otherwise <code>false</code>
     */
    public boolean isCheckable() {
        return checkable;
    }

    /**
     * Set the checked state of this item. Has no effect unless the item is checkable.
     *
     * @param checked the new checked state
     * @see isCheckable
     */
    public void setChecked(boolean checked) {
        // Ignored unless checkable, and no notification is sent when the value does not change.
        if (!checkable || this.checked == checked)
            return;

        this.checked = checked;

        notifyMenuChanged();
    }

    /**
     * Get the checked state of the item.
     *
     * @return <code>true</code> if the menu item is checked
     * @see isCheckable
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * The URL of the image for the given image type, or null if none is set.
     */
    public URL getImageUrl(int imageType) {
        // Index 0 is the normal image; passing a type beyond the array length throws.
        return imageUrls != null ? imageUrls[imageType] : null;
    }

    /**
     * Update image view visibility and contents for the given image type.
     */
    void updateImage(int imageType) {
        if (view == null) {
            return;
        }

        if (imageView == null) {
            return;
        }

        if (hasImages()) {

            // Set the image (if we have one).
            Bitmap image = getImage(imageType);
            int resource = getImageResource(imageType);
            URL imageUrl = getImageUrl(imageType);

            // For other image types, fall back to the normal image where none is set.
            if (imageType != 0) {
                image = image == null ? getImage(0) : image;
                resource = resource == 0 ? getImageResource(0) : resource;
                imageUrl = imageUrl == null ? getImageUrl(0) : imageUrl;
            }

            // Priority order is bitmap, then resource, then URL; only the first one present is
            // applied.
            if (image != null) {
                imageView.setImage(image);
            } else if (resource != 0) {
                imageView.setImageResource(resource);
            } else if (imageUrl != null) {
                imageView.setImageURL(imageUrl);
            } else {
                imageView.setImage(null);
            }

            // Set the placeholder image
            imageView.setPlaceholderImage(getPlaceholderImage());

            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public int getItemId() {
        return itemId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    final int getLayoutResource() {
        return isInDarkMenu() ? selectedLayoutResource : defaultLayoutResource;
    }

    final boolean hasImages() {
        // Only image types 0 to 2 are checked; the arrays are assumed to have at least three
        // entries when not null.
        for (int i = 0; i < 3; i++) {
            if (images != null && images[i] != null)
                return true;

            if (imageUrls != null && imageUrls[i] != null)
                return true;

            if (imageResources != null && imageResources[i] != 0)
                return true;
        }

        // A placeholder alone is enough to show the image view.
        return placeholderImage != null;
    }

    final void notifyMenuChanged() {
        if (menu != null)
            menu.notifyItemChanged(this);
    }

    /**
     * Unbind this item from its view.
     */
    void unbindView() {
        imageView = null;
        view = null;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;

        this.enabled = enabled;

        notifyMenuChanged();
    }

    /**
     * Set the title of the item. A null title is stored as an empty string, and any title resource is cleared.
     */
    public void setTitle(CharSequence title) {
        if (title == null)
            title = "";

        this.title = title;
        // A text title and a title resource are mutually exclusive; setting one clears the other.
        titleResource = 0;

        notifyMenuChanged();
    }

    /**
     * Set the string resource to use as the title of the item. The title text is cleared.
     */
    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
        this.title = "";
        notifyMenuChanged();
    }

    /**
     * The resource identifier of the image for the given image type. This returns 0 if no such image has been set.
     */
    public int getImageResource(int imageType) {
        return imageResources != null ? imageResources[imageType] : 0;
    }


    /**
     * The image for the given image type, or null if none is set.
     */
    public Bitmap getImage(int imageType) {
        return images != null ? images[imageType] : null;
    }

    /**
     * Image view placeholder image.
     */
    public Bitmap getPlaceholderImage() {
        return placeholderImage;
    }

    /**
     * Text ellipsis mode for the title.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    /**
     * The menu "owning" this item.
     *
     * A menu item can be a member of at most one menu and this method returns that menu if this item is a member and
     * null otherwise. This property is managed by the menu.
     */
    public Menu getMenu() {
        return menu;
    }

    /**
     * The menu "owning" this item.
     *
     * A menu item can be a member of at most one menu. This property is managed by the menu.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Bind the model object (us) to the given view: set up the title, the image view and the view state.
     */
    void bindView(View view) {
        // Retain the view.
        this.view = view;

        // Cache the image view.
        imageView = (ImageView) view.findViewById(R.id.image);

        // Set the title (if the view has a title).
        TextView titleView = (TextView) view.findViewById(R.id.title);

        if (titleView != null) {
            if (titleResource != 0) {
                titleView.setText(titleResource);
            } else {
                titleView.setText(title);
            }

            // The title is hidden only when the text is empty and no resource is set.
            titleView.setVisibility(title.length() <= 0 && titleResource == 0 ? View.GONE : View.VISIBLE);
            titleView.setEllipsize(ellipsize);
        }

        // Configure our image view content mode and masking.
        if (imageView != null) {
            imageView.setContentMode(1);
            imageView.setPlaceholderContentMode(1);
            imageView.setMaskType(maskImages ? 1 : 0);
        }

        // Set the normal image.
        updateImage(0);

        // Configure the view state for disabled.
        view.setEnabled(enabled);
        // Only checkable items show as selected, even if checked was set.
        view.setSelected(checkable && checked);
    }
}
