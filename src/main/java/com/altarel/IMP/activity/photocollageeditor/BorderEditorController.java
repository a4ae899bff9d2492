/*
 * Drives a full-screen editor for a collage's border: a size slider, a corner-radius slider, a
 * colour picker and a texture list all write into one PhotoCollageLayout held in state, and after
 * each change the PhotoCollageView is told to redraw. The controller is also that view's data
 * source, so the preview reads spacing, radius, border and cells back from the same state.
 * setCollage must run before the content view is built, because onCreateContentView reads state at
 * once. Two tabs pick the border type and switch a non-swipeable pager between the colour page and
 * the texture page, while onVisible forces portrait and onHidden restores the orientation it
 * saved.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.activity.gallery.CustomPager;
import com.altarel.IMP.ui.view.ListEdgeItemDecoration;
import com.altarel.IMP.ui.view.TabLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;

public final class BorderEditorController extends ViewController implements View.OnClickListener, SeekBar
        .OnSeekBarChangeListener, SpectrumColorPicker.OnColorPickListener, TabLayout.OnTabSelectedListener,
        PhotoCollageView.CollageDataSource
{
  // -- Fields
  //

  private TabLayout tabs;
  private CustomPager pager;
  private SpectrumColorPicker colorPicker;
  private PhotoCollageView collageView;
  private TextureListAdapter textureAdapter;
  /**
   * Layout under edit; every control writes here and every data-source callback reads from here,
   * so the preview shows the values the controls hold.
   */
  private PhotoCollageLayout state;
  private RecyclerView textureList;
  /**
   * Requested orientation captured in onVisible and put back in onHidden.
   */
  private int savedOrientation;
  private SeekBar sizeSeekBar, radiusSeekBar;

  private PhotoCollageLayout getState()
  {
    return state;
  }

  //
  // -- Methods

  /**
   * @return Corner radius.
   */
  public float getCornerRadius()
  {
    // Returns the corner radius of the layout being edited.
    return state.getCornerRadius();
  }

  @Override
  public float getSpacing(PhotoCollageView view)
  {
    return state.getSpacing();
  }

  @Override
  public float getCornerRadius(PhotoCollageView view)
  {
    // The corner radius comes from the layout, whose value the radius slider edits.
    return state.getCornerRadius();
  }

  @Override
  public int getModalTheme()
  {
    return R.style.Theme_RPC_Dark_Dialog_Phone;
  }

  @Override
  public void onClick(View view)
  {
    // Back passes 0 and done passes 1 to dismiss; clicks from any other view id are ignored.
    int id = view.getId();
    if (id == R.id.back_button)
    {
      dismiss(0);
    }
    else if (id == R.id.right_button)
    {
      dismiss(1);
    }
  }

  @Override
  protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.photo_collage_borders_layout, parent, false);

    PhotoCollageLayout state = getState();
    PhotoCollageBorder border = state.getBorder();

    View backButton = view.findViewById(R.id.back_button);
    backButton.setOnClickListener(this);

    TextView title = (TextView) view.findViewById(R.id.title);
    title.setText(R.string.collage_borders_editor_title);

    Button doneButton = (Button) view.findViewById(R.id.right_button);
    doneButton.setVisibility(View.VISIBLE);
    doneButton.setOnClickListener(this);

    collageView = (PhotoCollageView) view.findViewById(R.id.collage_view);
    collageView.setDataSource(this);

    View sizeSlider = view.findViewById(R.id.size_slider);
    title = (TextView) sizeSlider.findViewById(R.id.type_text);
    title.setText(R.string.collage_borders_editor_size);
    sizeSeekBar = (SeekBar) sizeSlider.findViewById(R.id.seek_bar);
    // Seek bars work in integers, so values are scaled by 10000: a width of 0.0125 becomes
    // progress 125, and onProgressChanged divides back. The listener is attached only after
    // setProgress, so these starting values are not written back into state.
    sizeSeekBar.setMax((int) (state.getMinimumMargin() * 10000));
    sizeSeekBar.setProgress((int) (border.getWidth() * 10000));
    sizeSeekBar.setOnSeekBarChangeListener(this);

    View radiusSlider = view.findViewById(R.id.radius_slider);
    title = (TextView) radiusSlider.findViewById(R.id.type_text);
    title.setText(R.string.collage_borders_editor_radius);
    radiusSeekBar = (SeekBar) radiusSlider.findViewById(R.id.seek_bar);
    // The radius slider uses the same 10000 scale, with its maximum taken from the layout's
    // maximum margin.
    radiusSeekBar.setMax((int) (state.getMaximumMargin() * 10000));
    radiusSeekBar.setProgress((int) (state.getCornerRadius() * 10000));
    radiusSeekBar.setOnSeekBarChangeListener(this);

    colorPicker = (SpectrumColorPicker) view.findViewById(R.id.color_picker);
    // setCurrentColor does not call the pick listener, so showing the stored colour here is not
    // treated as a pick.
    colorPicker.setCurrentColor(getState().getBorder().getColor());
    colorPicker.setOnColorPickListener(this);

    textureAdapter = new TextureListAdapter();
    // Pixel paddings are converted from 4 dp and 16 dp with the display metrics and truncated to
    // int.
    int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
            .getDisplayMetrics());
    int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
            .getDisplayMetrics());
    textureList = (RecyclerView) view.findViewById(R.id.texture_list);
    textureList.setHasFixedSize(true);
    textureList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    textureList.addItemDecoration(new ListEdgeItemDecoration(verticalPadding, horizontalPadding, verticalPadding));
    textureList.setAdapter(textureAdapter);

    pager = (CustomPager) view.findViewById(R.id.pager);
    // Swiping is off, so only the tabs change the page; a limit of 2 keeps both pages alive.
    pager.setPagingEnabled(false);
    pager.setOffscreenPageLimit(2);
    pager.setAdapter(new BorderPagerAdapter());
    pager.setCurrentItem(0, false);

    tabs = (TabLayout) view.findViewById(R.id.tabs_bar);
    tabs.setDelegate(this);
    // Tab tags are the page indexes that tabLayoutSelectedTabDidChange switches on.
    tabs.addTabWithTag(R.string.collage_borders_editor_color_tab, 0);
    tabs.addTabWithTag(R.string.collage_borders_editor_texture_tab, 1);
    // Any border type other than COLOR opens on the texture tab.
    tabs.selectTab(getState().getBorder().getType() != PhotoCollageBorder.Type.COLOR ? 1 : 0);

    return view;
  }

  @Override
  public void onDestroyView()
  {
    collageView = null;
    super.onDestroyView();
  }

  @Override
  protected void onHidden()
  {
    // The orientation restored here is the one saved in onVisible, so onVisible must have run
    // first.
    collageView.unloadCollage();
    getActivity().setRequestedOrientation(savedOrientation);
    super.onHidden();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Runs for user drags and programmatic changes alike; the width or radius is the progress
    // divided by 10000, e.g. progress 250 gives 0.025, and only the matching part of the preview
    // is redrawn.
    if (seekBar == sizeSeekBar)
    {
      getState().getBorder().setWidth(seekBar.getProgress() / 10000f);
      collageView.refreshBorder();
    }
    else if (seekBar == radiusSeekBar)
    {
      getState().setCornerRadius(seekBar.getProgress() / 10000f);
      collageView.updateCornerRadii();
    }
  }

  @Override
  protected void onVisible()
  {
    super.onVisible();

    Activity a = getActivity();
    // The current orientation is saved before portrait is forced so onHidden can restore it.
    savedOrientation = a.getRequestedOrientation();
    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    collageView.reloadCollage();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tab)
  {
    // Tag 0 makes the border a plain colour and tag 1 a texture; each branch also redraws the
    // border and moves the pager. Any other tag throws IllegalStateException.
    switch ((int) ((Integer) tab.getTag()))
    {
      case 0:
        state.getBorder().setType(PhotoCollageBorder.Type.COLOR);
        collageView.refreshBorder();
        pager.setCurrentItem(0);
        break;
      case 1:
        state.getBorder().setType(PhotoCollageBorder.Type.TEXTURE);
        collageView.refreshBorder();
        pager.setCurrentItem(1);
        break;
      default:
        throw new IllegalStateException();
    }

    pager.setCurrentItem((int) ((Integer) tab.getTag()));
  }

  // -- Modifiers
  //

  /**
   * Set the collage that the editor controller edits.
   *
   * @param collage The collage.
   */
  public void setCollage(PhotoCollage collage)
  {
    // Builds the editing state from the collage's layout; state is null until this runs, and
    // onCreateContentView and every data-source method dereference it.
    state = new PhotoCollageLayout(collage.getLayout());
  }

  /**
   * @return Border.
   */
  public PhotoCollageBorder getBorder()
  {
    return state.getBorder();
  }

  /**
   * Serves the two pages from views already found in onCreateContentView instead of inflating new
   * ones.
   */
  private final class BorderPagerAdapter extends PagerAdapter
  {
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      switch (position)
      {
        case 0:
          // Position 0 is the colour picker; every other position gets the texture list.
          return colorPicker;
        default:
          return textureList;
      }
    }

    // -- Methods
    //

    @Override
    public int getCount()
    {
      return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // Page objects are the views themselves, so identity is the match test.
      return view == object;
    }
  }

  /**
   * Lists every pattern from AbstractPattern.getAll() and marks the one whose name equals the
   * border's current style.
   */
  private final class TextureListAdapter extends RecyclerView.Adapter
  {
    @Override
    public int getItemCount()
    {
      return AbstractPattern.getAll().size();
    }

    @Override
    public int getItemViewType(int position)
    {
      // The view type is the layout id itself, which onCreateViewHolder inflates directly.
      return R.layout.photo_collage_texture_tile_layout;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      TextureViewHolder t = (TextureViewHolder) holder;
      AbstractPattern item = (AbstractPattern) AbstractPattern.getAll().get(position);
      AbstractPattern selectedItem = state.getBorder().getStyle();
      t.texture.setTexture(item);
      // Selection is matched by name, not identity, so any pattern sharing the current style's
      // name shows the overlay.
      t.selectedOverlay.setVisibility(selectedItem.getName().equals(item.getName()) ? View.VISIBLE : View.GONE);
      // The pattern is kept in the texture view's tag so the click handler can read it back.
      t.texture.setTag(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
      PhotoCollageTextureView texture = (PhotoCollageTextureView) view.findViewById(R.id.texture);
      View selectedOverlay = view.findViewById(R.id.selected_overlay);
      View onTouch = view.findViewById(R.id.touch);
      onTouch.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // The touch view's tag holds the holder, set below in onCreateViewHolder.
          TextureViewHolder t = (TextureViewHolder) view.getTag();
          AbstractPattern selectedItem = (AbstractPattern) t.texture.getTag();
          AbstractPattern oldSelectedItem = state.getBorder().getStyle();

          // Tapping the pattern that is already selected changes nothing.
          if (selectedItem.getName().equals(oldSelectedItem.getName()))
          {
            return;
          }

          // Only attached children are visited; rows bound later get their overlay from
          // onBindViewHolder, which reads the new style from state.
          for (int i = 0; i < textureList.getChildCount(); ++i)
          {
            View view1 = textureList.getChildAt(i);
            if (view1.getTag() instanceof TextureViewHolder)
            {
              TextureViewHolder tt = (TextureViewHolder) view1.getTag();
              tt.selectedOverlay.setVisibility(View.GONE);
            }
          }

          t.selectedOverlay.setVisibility(View.VISIBLE);

          // Picking a texture also switches the border type to TEXTURE.
          state.getBorder().setStyle(selectedItem);
          state.getBorder().setType(PhotoCollageBorder.Type.TEXTURE);
          collageView.refreshBorder();
        }
      });
      TextureViewHolder txtHolder = new TextureViewHolder(view, texture, selectedOverlay);
      // Both the row and its touch target carry the holder: the row tag lets the loop above reach
      // every overlay, the touch tag lets a click find its own row.
      view.setTag(txtHolder);
      onTouch.setTag(txtHolder);
      return txtHolder;
    }
  }

  private final class TextureViewHolder extends RecyclerView.ViewHolder
  {
    // -- Fields
    //

    public PhotoCollageTextureView texture;
    public View selectedOverlay;

    // -- Constructors
    //

    public TextureViewHolder(View view, PhotoCollageTextureView texture, View selectedOverlay)
    {
      super(view);
      this.texture = texture;
      this.selectedOverlay = selectedOverlay;
    }
  }

  @Override
  public List<PhotoCollageOverlay> createOverlays(PhotoCollageView view)
  {
    return null;
  }

  /**
   * The border, cells and cell count handed to the preview all come from state, the same layout
   * the controls edit.
   */
  @Override
  public PhotoCollageBorder createBorder(PhotoCollageView view)
  {
    return state.getBorder();
  }

  @Override
  public PhotoCollageCell createCell(PhotoCollageView view, int index)
  {
    return state.getCell(index);
  }

  @Override
  public int getCellCount(PhotoCollageView view)
  {
    return state.getCellCount();
  }

  @Override
  public void onColorPicked(SpectrumColorPicker picker)
  {
    int color = picker.getCurrentColor();
    // Nothing is written or redrawn when the picked colour equals the stored one.
    if (color != getState().getBorder().getColor())
    {
      getState().getBorder().setColor(color);
      collageView.refreshBorder();
    }
  }
}
