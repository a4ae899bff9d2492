/*
 * Shows a modal picker with a horizontal strip of sticker group icons and one vertical grid
 * holding every group's stickers under titled section headers. Groups come from StickerRegistry
 * and are rebuilt into flat grid positions when CloudStickersManager reports READY. Until then
 * both lists stay hidden behind a progress view, and any other non-preparing state shows an error
 * message. Tapping a group icon smooth-scrolls the grid to its header, and scrolling the grid by
 * hand updates the selected group from the topmost item. A sticker tap stores the sticker and
 * dismisses with code 1; the back button dismisses with code 0.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import java.util.List;

/**
 * Presents a collage sticker picker.
 */
public final class StickerPickerController extends ViewController implements View.OnClickListener, CloudStickersManager.StateListener
{
	private RecyclerView groupsList;
	private RecyclerView stickersGrid;
	/**
	 * Nulled in onDestroyView. onStateChanged checks it so state updates that arrive after the
	 * view is gone are ignored.
	 */
	private FadingProgressBar progressView;
	
	private Sticker selectedSticker;
	private StickerGroup selectedGroup;
	private StickerAdapter stickerAdapter;
	private GroupAdapter groupAdapter;
	/**
	 * List reference taken from StickerRegistry by selectDefaultGroup. StickerAdapter maps grid
	 * positions against this list, so it must be set before the adapter is built.
	 */
	private List<StickerGroup> groups;
	/**
	 * True while GroupSmoothScroller runs, so the scroll listener does not overwrite selectedGroup
	 * during the animation.
	 */
	private boolean scrollingToGroup;
	/**
	 * Grid column count: 5 on phones, 7 otherwise. The layout manager, span lookup and spacing
	 * decoration all share it.
	 */
	private int spanCount;
	private TextView errorMessage;
	
	
	@Override
	public int getModalTheme()
    {
	    return R.style.Theme_RPC_Dark_Dialog_Phone;
    }
	
	@Override
	public void onClick(View v)
    {
	    if (v.getId() == R.id.back_button)
	    {
	        // Dismisses with code 0, unlike a sticker tap, which stores selectedSticker first and
	        // uses code 1.
	        dismiss(0);
	    }
    }

	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		View rootView = inflater.inflate(R.layout.photo_collage_stickers_layout, container, false);
		
		rootView.findViewById(R.id.back_button).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.title)).setText(R.string.collage_stickers_editor_title);
		this.progressView = (FadingProgressBar) rootView.findViewById(R.id.progress_view);
		this.errorMessage = (TextView) rootView.findViewById(R.id.error_message);
		// Must run before the StickerAdapter constructor, because that constructor calls
		// buildPositions, which reads groups; reversing the two would dereference a null list.
		this.selectDefaultGroup();
		this.stickerAdapter = new StickerAdapter();
		this.spanCount = isPhone() ? 5 : 7;
		
		// Converts 16dp to pixels for the current screen density; for example, 16dp becomes 48px
		// at density 3.0, truncated by the int cast.
		int horizontalSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
		int bottomSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
		
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), this.spanCount, RecyclerView.VERTICAL, false);
		// Lets header rows span the full width while each sticker takes one column.
		layoutManager.setSpanSizeLookup(new SectionSpanLookup());
		this.stickersGrid = (RecyclerView) rootView.findViewById(R.id.stickers_grid);
		this.stickersGrid.setHasFixedSize(true);
		this.stickersGrid.setLayoutManager(layoutManager);
		this.stickersGrid.addItemDecoration(new SpacingDecoration(horizontalSpacing, bottomSpacing));
		this.stickersGrid.addOnScrollListener(new GroupScrollListener());
		this.stickersGrid.setAdapter(this.stickerAdapter);
		// Both lists stay hidden until a READY state calls reloadData.
		this.stickersGrid.setVisibility(View.GONE);
		
		this.groupAdapter = new GroupAdapter();
		this.groupsList = (RecyclerView) rootView.findViewById(R.id.groups_list);
		this.groupsList.setHasFixedSize(true);
		this.groupsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		this.groupsList.setAdapter(this.groupAdapter);
		this.groupsList.setVisibility(View.GONE);
		// Registered after all views exist, because a state callback touches progressView and both
		// lists. It is removed again in onDestroyView.
		CloudStickersManager.addListener(this);
		return rootView;
	}
	
	@Override
    public void onDestroyView()
    {
	    // Unregistered before the views are dropped, so no further callbacks reach the nulled
	    // fields.
	    CloudStickersManager.removeListener(this);
	    this.stickersGrid = null;
	    this.groupsList = null;
	    this.progressView = null;
	    this.groups = null;
	    super.onDestroyView();
    }

	@Override
	protected void onHidden()
	{
		super.onHidden();
	}
	
	@Override
	protected void onVisible()
	{
		super.onVisible();
	}
	
	public Sticker getSelectedSticker()
	{
		return this.selectedSticker;
	}
	
	private void selectDefaultGroup()
	{
		this.groups = StickerRegistry.getGroups();
		// Set to null when the registry has no groups.
		this.selectedGroup = this.groups.isEmpty() ? null : this.groups.get(0);
	}
	
	private void reloadData()
	{
		selectDefaultGroup();
		this.stickersGrid.setVisibility(View.VISIBLE);
		this.groupsList.setVisibility(View.VISIBLE);
		// Positions are rebuilt before notifying, so getItemCount and the section tables match the
		// freshly read groups.
		this.stickerAdapter.buildPositions();
		this.stickerAdapter.notifyDataSetChanged();
		this.groupAdapter.notifyDataSetChanged();
	}
	
	private void showError()
	{
		this.stickersGrid.setVisibility(View.GONE);
		this.groupsList.setVisibility(View.GONE);
		this.errorMessage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStateChanged(CloudStickersManager.State state)
	{
		// Local copy, so the null check and the calls below use the same reference.
		FadingProgressBar progressView = this.progressView;
		
		if (progressView != null)
		{
			// PREPARING shows the spinner; READY hides it and fills the lists; every other state
			// hides it and shows the error text.
			if (state == CloudStickersManager.State.PREPARING)
			{
				progressView.show();
			}
			else if (state == CloudStickersManager.State.READY)
			{
				progressView.hide();
				reloadData();
			}
			else
			{
				progressView.hide();
				showError();
			}
		}
	}
	
	
	//=====================================================================
	//                        Internal classes
	//=====================================================================
	
	/**
	 * Applies the stickers grid item spacing.
	 */
	private final class SpacingDecoration extends RecyclerView.ItemDecoration
    {
		private int horizontalSpacing;
		private int bottomSpacing;
		
		public SpacingDecoration(int horizontalSpacing, int bottomSpacing)
		{
			this.horizontalSpacing = horizontalSpacing;
			this.bottomSpacing = bottomSpacing;
		}

		@Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
			int position = parent.getChildAdapterPosition(view);
			
			// Headers get only bottom spacing because they span every column.
			if (stickerAdapter.isHeaderPosition(position))
			{
				outRect.bottom = bottomSpacing;
			}
			else
			{
				int groupIndex = stickerAdapter.sectionForPosition(position);
				StickerGroup group = groups.get(groupIndex);
				// Zero-based index inside the group, since the header sits at the section start.
				// For example, with starts 0 and 4, position 6 gives 6 - 4 - 1 = 1.
				int stickerIndex = position - stickerAdapter.positionOfGroup(group) - 1;
				int column = stickerIndex % spanCount;
				int row = stickerIndex / spanCount;
				
				int stickerRows = (int) Math.ceil((float) group.getStickers().size() / spanCount);
				
				if (column <= 0)
				{
					outRect.left = 0;
				}
				else
				{
					// Splits horizontalSpacing across columns so each gap totals the full spacing.
					// With spacing 48 and 5 columns, column 0 gets left 0 and right 39, column 1
					// gets left 9 and right 29, and column 4 gets left 38 and right 0. The gap
					// between columns 0 and 1 is 39 + 9 = 48.
					outRect.left = (horizontalSpacing * column / spanCount);
				}
				
				if (column < spanCount - 1)
				{
					outRect.right = (horizontalSpacing - (horizontalSpacing * (column + 1) / spanCount));
				}
				else
				{
					outRect.right = 0;
				}

				outRect.bottom = bottomSpacing;
			}
        }
    }
	
	/**
	 * Adapts the sticker groups horizontal selector.
	 */
	private final class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
        public int getItemCount()
        {
	        // Reads the registry directly rather than the groups field; both refer to the same
	        // list instance that getGroups returns.
	        return StickerRegistry.getGroups().size();
        }

		@Override
        public int getItemViewType(int position)
        {
	        // The layout id doubles as the view type, so onCreateViewHolder can inflate it
	        // directly.
	        return R.layout.photo_collage_sticker_group_tile_layout;
        }
		
		@Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
	        GroupViewHolder viewHolder = (GroupViewHolder) holder;
	        StickerGroup group = StickerRegistry.getGroups().get(position);
	        
			String iconPath = group.getIconPath();
			
			// With no file path the icon comes from the group's resource id; otherwise it is
			// decoded from the file at that path.
			if (iconPath == null)
			{
				viewHolder.icon.setImageResource(group.getIconId());
			}
			else
			{
				viewHolder.icon.setImageDrawable(Drawable.createFromPath(iconPath));
			}
			
	        viewHolder.group = group;
        }

		@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			ImageView icon = (ImageView) view.findViewById(R.id.image);
			View indicator = view.findViewById(R.id.selection_indicator);
			View touch = view.findViewById(R.id.touch);
			
			touch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// The holder is read from the touch view's tag set below, so it reflects
                	// whatever group was last bound to this tile.
                	GroupViewHolder holder = (GroupViewHolder) v.getTag();
            		scrollToGroup(holder.group, true);
                }
            });
			
			GroupViewHolder viewHolder = new GroupViewHolder(view, icon, indicator);
			// Tagging both views lets the click listener and the child scan in scrollToGroup find
			// the holder.
			view.setTag(viewHolder);
			touch.setTag(viewHolder);
			return viewHolder;
        }
		
		
		//=====================================================================
		//                       Public interface
		//=====================================================================
		
		public void scrollToGroup(StickerGroup group, boolean smooth)
		{
			int count = groupsList.getChildCount();
			
			for (int i = 0; i < count; i++)
			{
				View child = groupsList.getChildAt(i);
				Object tag = child.getTag();
				
				if (tag instanceof GroupViewHolder)
				{
					GroupViewHolder holder = (GroupViewHolder) tag;
				}
			}
			
			// Non-smooth calls, which come from the grid's scroll listener, only record the
			// selection and do not move the grid.
			selectedGroup = group;
			
			if (smooth)
			{
		        // Targets the group's header position, which the scroller's snap preference aligns
		        // to the top of the grid.
		        int n = stickerAdapter.positionOfGroup(group);
				GroupSmoothScroller scroller = new GroupSmoothScroller(getContext());
				scroller.setTargetPosition(n);
				stickersGrid.getLayoutManager().startSmoothScroll(scroller);
			}
		}
	}
	
	/**
	 * Represents a sticker group tile.
	 */
	private final class GroupViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView icon;
		public StickerGroup group;
		
		public GroupViewHolder(View itemView, ImageView icon, View indicator)
		{
			super(itemView);
			this.icon = icon;
		}
	}
	
	/**
	 * Represents a sticker tile.
	 */
	private final class StickerViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView icon;
		public Sticker sticker;
		public StickerGroup group;
		
		public StickerViewHolder(View itemView, ImageView icon)
		{
			super(itemView);
			
			this.icon = icon;
		}
	}
	
	/**
	 * Represents a stickers group section title.
	 */
	private final class SectionViewHolder extends RecyclerView.ViewHolder
    {
		public TextView title;
		public StickerGroup group;
		
		public SectionViewHolder(View itemView, TextView title)
        {
	        super(itemView);
	        this.title = title;
        }
    }
	
	/**
	 * Adapts the stickers grid.
	 */
	private final class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private int itemCount;
		private int[] sectionStarts;
		private int[] sectionEnds;
		
		
		public StickerAdapter()
		{
			// Reads the groups field, so selectDefaultGroup must already have run.
			buildPositions();
		}
		
		/**
		 * Matches by identity rather than equals; a group not in the current list reaches the
		 * AssertionError.
		 */
		public int positionOfGroup(StickerGroup group)
		{
			int j = 0;
			
			for (StickerGroup g : groups)
			{
				if (g == group)
				{
					return this.sectionStarts[j];
				}
				
				j++;
			}
			
			throw new AssertionError();
		}
		
		/**
		 * Lays out each group as a header followed by its stickers. For example, groups of 3 and 2
		 * stickers give starts {0,4}, ends {3,6} and 7 items, with headers at 0 and 4 and stickers
		 * at 1-3 and 5-6.
		 */
		public void buildPositions()
		{
			int index = 0;
			this.itemCount = 0;
			this.sectionStarts = new int[groups.size()];
			this.sectionEnds = new int[groups.size()];
			
			for (StickerGroup group : groups)
			{
				this.sectionStarts[index] = this.itemCount;
				this.itemCount += group.getStickers().size();
				// Stores the last sticker's position as the section end, then steps one past it so
				// the next header starts there. A group with no stickers gets an end equal to its
				// start, meaning just its header.
				this.sectionEnds[index] = this.itemCount++;
				index++;
			}
		}

		@Override
        public int getItemCount()
        {
	        return this.itemCount;
        }

		@Override
        public int getItemViewType(int position)
        {
	        // Header or tile is decided only by whether the position is a section start.
	        return isHeaderPosition(position) ? R.layout.photo_collage_stickers_section_header : R.layout.photo_collage_sticker_tile_layout;
        }

		@Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
			if (holder instanceof StickerViewHolder)
			{
				StickerViewHolder viewHolder = (StickerViewHolder) holder;
				int groupIndex = sectionForPosition(position);
				int groupPosition = this.sectionStarts[groupIndex];
				StickerGroup group = groups.get(groupIndex);
				// Subtracting one skips the header at the section start.
				Sticker sticker = group.getStickers().get(position - groupPosition - 1);
				
				// Exceptions while loading the icon are caught, so the holder still receives its
				// sticker and group below.
				try
				{
					String iconPath = sticker.getResourcePath();
					
					if (iconPath == null)
					{
						viewHolder.icon.setImageResource(sticker.getResourceId());
					}
					else
					{
						viewHolder.icon.setImageDrawable(Drawable.createFromPath(iconPath));
					}
				}
				catch (Exception e)
				{
					
				}
				
				// These fields feed the tile click handler and the scroll listener's group lookup.
				viewHolder.sticker = sticker;
				viewHolder.group = group;
			}
			else if (holder instanceof SectionViewHolder)
			{
				SectionViewHolder viewHolder = (SectionViewHolder) holder;
				int groupIndex = sectionForPosition(position);
				StickerGroup group = groups.get(groupIndex);
				String title = group.getTitle();
				
				// A non-empty text title takes precedence over the string resource id.
				if (IMPUtil.isNotEmpty(title))
				{
					viewHolder.title.setText(title);
				}
				else
				{
					viewHolder.title.setText(group.getTitleId());
				}
				
				viewHolder.group = group;
			}
			else
			{
				throw new AssertionError();
			}
        }
		
		@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
			View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			RecyclerView.ViewHolder holder;
			
			if (viewType == R.layout.photo_collage_sticker_tile_layout)
			{
				ImageView icon = (ImageView) view.findViewById(R.id.image);
				View touch = view.findViewById(R.id.touch);
				
				touch.setOnClickListener(new View.OnClickListener()
	            {
					@Override
					public void onClick(View v)
					{
						StickerViewHolder holder = (StickerViewHolder) v.getTag();
		            	// Stored before dismissing, so the caller can read it through
		            	// getSelectedSticker.
		            	selectedSticker = holder.sticker;
		            	dismiss(1);
					}
	            });
				
				holder = new StickerViewHolder(view, icon);
				// GroupScrollListener reads the root tag from the grid's first child, and the
				// click handler reads the touch tag.
				view.setTag(holder);
				touch.setTag(holder);
			}
			else if (viewType == R.layout.photo_collage_stickers_section_header)
			{
				TextView title = (TextView) view.findViewById(R.id.title);
				holder = new SectionViewHolder(view, title);
				view.setTag(holder);
			}
			else
			{
				throw new AssertionError();
			}
			
			return holder;
        }
		
		/**
		 * Linear scan over inclusive start-to-end ranges. For example, with starts {0,4} and ends
		 * {3,6}, position 5 falls in section 1. Positions beyond the last end throw
		 * AssertionError.
		 */
		public int sectionForPosition(int position)
		{
			for (int j = 0; j < this.sectionStarts.length; j++)
			{
				int s = this.sectionStarts[j];
				int e = this.sectionEnds[j];
				
				if (position >= s && position <= e)
				{
					return j;
				}
			}
			
			throw new AssertionError();
		}
		
		/**
		 * Linear scan; a position is a header exactly when it equals some section start.
		 */
		public boolean isHeaderPosition(int position)
		{
			for (int start : this.sectionStarts)
			{
				if (start == position)
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Makes section headers span the whole grid row.
	 */
	final class SectionSpanLookup extends GridLayoutManager.SpanSizeLookup
	{

		@Override
        public int getSpanSize(int position)
        {
			// A header spans all columns, so each section's stickers begin on a new row.
			return stickerAdapter.isHeaderPosition(position) ? spanCount : 1;
        }
	}
	
	/**
	 * Listens to the stickers grid scrolling.
	 */
	private final class GroupScrollListener extends RecyclerView.OnScrollListener
    {
		@Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
			// Skips updates during programmatic smooth scrolls, so the tapped group stays
			// selected.
			if (!scrollingToGroup)
			{
				updateSelectedGroup();
			}
        }

		@Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
	        // 0 is RecyclerView.SCROLL_STATE_IDLE, so the selection settles again once a fling
	        // ends.
	        if (!scrollingToGroup && newState == 0)
	        {
	        	updateSelectedGroup();
	        }
        }
		
		private void updateSelectedGroup()
		{
			// The first attached child is the topmost laid-out item, and its group becomes the
			// selection.
			View child = stickersGrid.getChildAt(0);
			
			if (child != null)
			{
				StickerGroup group;
				RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) child.getTag();
				
				if (holder instanceof StickerViewHolder)
				{
					group = ((StickerViewHolder) holder).group;
				}
				else if (holder instanceof SectionViewHolder)
				{
					group = ((SectionViewHolder) holder).group;
				}
				else
				{
					throw new AssertionError();
				}
				
				// Non-smooth, so this only updates selectedGroup and never starts another scroll.
				groupAdapter.scrollToGroup(group, false);
			}
		}
    }
	
	/**
	 * Smoothly scrolls the stickers grid.
	 */
	private class GroupSmoothScroller extends LinearSmoothScroller
	{
		public GroupSmoothScroller(Context context)
        {
	        super(context);
        }
		
		@Override
		protected void onStart()
		{
			// Raised when the smooth scroll begins and lowered in onStop, which gates
			// GroupScrollListener.
			scrollingToGroup = true;
		}

		@Override
		protected void onStop()
		{
			scrollingToGroup = false;
		}
		
		@Override
        protected int getVerticalSnapPreference()
        {
			// Aligns the target header with the top edge of the grid.
			return LinearSmoothScroller.SNAP_TO_START;
        }
	}
}
