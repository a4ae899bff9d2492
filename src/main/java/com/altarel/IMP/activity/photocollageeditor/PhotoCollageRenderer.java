/*
 * Renders a photo collage into one bitmap, cell by cell, with image loads running asynchronously.
 * render() resets the per-cell state, allocates the bitmap, draws the border background, then
 * starts a load for each cell that has a media item; empty cells count as rendered at once. A
 * cell's load normally ends in onImageLoaded, either directly for a cached image or posted to the
 * handler, which draws the image or a placeholder clipped to the cell, marks the cell and reports
 * progress. Once no cell is idle, or on cancellation, finishRender draws overlays and reports the
 * bitmap or first error once.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.OperationCanceledException;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;
import bd.com.robi.mydrive.R;

/**
 * Renderer for photo collages.
 */
public final class PhotoCollageRenderer
{
	// public types
	
	/**
	 * Handler interface for render progress.
	 */
	public static interface OnRenderProgressListener
	{
		/**
		 * Called to report rendering progress.
		 * @param renderer The photo collage renderer.
		 * @param progress Rendering progress in [0,1].
		 */
		public void onRenderProgress(PhotoCollageRenderer renderer, float progress);
	}
	
	/**
	 * Handler interface for render completion notification.
	 */
	public static interface OnRenderCompleteListener
	{
		/**
		 * Called when rendering is complete.
		 * @param renderer The photo collage renderer.
		 * @param collage Rendered photo collage image.
		 */
		public void onRenderComplete(PhotoCollageRenderer renderer, Bitmap collage, Throwable error);
	}
	
	// types
	
	/**
	 * The cell states.
	 */
	private enum CellState
	{
		/**
		 * IDLE means the cell's load is still outstanding; RENDERED and FAILED both count as done
		 * for progress and completion, and FAILED marks a cell whose load returned an error.
		 */
		IDLE, RENDERED, FAILED;
	}
	
	// private data members
	
	private Context context;
	/**
	 * First error reported by any cell in the current render; later errors are dropped, and it is
	 * handed to the completion listener.
	 */
	private Throwable renderError;
	/**
	 * Read and written only while holding lock, through isCancelled and cancel.
	 */
	private boolean cancelled;
	private Object lock = new Object();
	/**
	 * Target height of the collage in pixels; the width is derived from the layout spacing in
	 * render().
	 */
	private int cellSizePx;
	private PhotoCollage collage;
	private PhotoCollageLayout collageLayout;
	private boolean fastMode;
	/**
	 * rendering makes a second render() throw until finishRender clears it; finished keeps the
	 * completion listener to one call per render.
	 */
	private boolean rendering, finished;
	private OnRenderProgressListener progressListener;
	private OnRenderCompleteListener completionListener;	
	/**
	 * One entry per layout cell, rebuilt on each render().
	 */
	private CellState[] cellStates;
	/**
	 * Float copy of cellSizePx used to scale the layout's cell rects and corner radius into
	 * pixels.
	 */
	private float cellSize;
	private Bitmap collageBitmap;
	private int placeholderColor;
	private Paint placeholderPaint;
	/**
	 * Read once from the decoded placeholder image and used to center it inside a cell.
	 */
	private final int placeholderWidth, placeholderHeight;
	private ImageData placeholderBitmap;
	private Paint bitmapPaint, maskPaint;
	/**
	 * Never modified after creation, so the rounded mask is drawn at the layer origin without a
	 * transform.
	 */
	private Matrix matrix;
	/**
	 * Scratch rect reused by drawImage and drawPlaceholder for the current cell's pixel bounds.
	 */
	private RectF cellBounds;
	private Canvas canvas;
	/**
	 * Created in render() with the no-argument constructor, so posted results run on the looper of
	 * the thread that called render().
	 */
	Handler handler;
	/**
	 * Indexed by cell; an entry is null until a request is made and again after its result is
	 * delivered.
	 */
	ImageRequest2[] imageRequests;

	// public methods
	
	/**
	 * Creates a new photo collage renderer.
	 * @param context The context.
	 * @param collage The photo collage.
	 * @param cellSizePx Height of the rendered collage in pixels.
	 * @param fastMode Whether fast downscaled images should be used.
	 */
	public PhotoCollageRenderer(Context context, PhotoCollage collage, int cellSizePx, boolean fastMode)
	{
		this.context = context;
		this.collage = collage;
		this.collageLayout = new PhotoCollageLayout(collage.getLayout());
		this.fastMode = fastMode;
		this.cellSizePx = cellSizePx;
		
		// Empty so that cancel() before the first render has nothing to iterate.
		imageRequests = new ImageRequest2[0];
		
		Resources res = context.getResources();
		placeholderColor = ResourcesCompat.getColor(res, R.color.grey_999, context.getTheme());
		placeholderBitmap = new ImageData(BitmapFactory.decodeResource(res, R.drawable.collage_placeholder));
		placeholderWidth = placeholderBitmap.getWidth();
		placeholderHeight = placeholderBitmap.getHeight();
	}
	
	// private methods
	
	private void notifyProgress()
	{
		if (progressListener != null)
		{
			try
			{
				int rendered = 0;
				
				for (CellState state : cellStates)
				{
					if (state != CellState.IDLE)
					{
						rendered++;
					}
				}
				
				// With 5 cells of which 2 are no longer IDLE, progress is 2 / 5 = 0.4.
				float progress = rendered / (float)cellStates.length;
				progress = Math.max(Math.min(progress, 1.0f), 0.0f);
				progressListener.onRenderProgress(this, progress);
			}
			catch (Exception ex)
			{
				// Listener exceptions are caught so that a failing progress callback cannot
				// interrupt drawing or completion.
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Reached when no cell is idle, when onImageLoaded sees cancellation, or from ArtworkLoadTask
	 * for a cancelled render.
	 */
	void finishRender()
	{
		if (!isCancelled())
		{
			// Overlays are drawn last so they sit above every cell image and placeholder.
			drawOverlays();
		}
		
		if (completionListener != null && !finished)
		{
			try
			{
				Bitmap collage = null;
				Throwable throwable = null;
				
				// On cancellation the bitmap and any error are dropped, and the listener gets a
				// null collage with an OperationCanceledException.
				if (isCancelled())
				{
					collageBitmap = null;
					renderError = null;
					throwable = new OperationCanceledException();
				}
				else
				{
					collage = collageBitmap;
					throwable = renderError;
				}
				
				// Set before the callback so that, even if the listener throws, it is not called
				// again for this render.
				finished = true;
				completionListener.onRenderComplete(this, collage, throwable);
			}
			catch (Exception e)
			{
				RtLogger.debug("RP-Application", "ignored exception: "+e);
			}
		}
		
		// Cleared even when the listener was already notified, so a later render() call is
		// allowed.
		rendering = false;
	}
	
	/**
	 * Fills the whole bitmap with the border color or a tiled texture; any other border type draws
	 * nothing and leaves the new bitmap transparent.
	 */
	private void drawBackground()
	{
		switch (collageLayout.getBorder().getType())
		{
			case COLOR :
			{
				Paint paint = new Paint(Paint.DITHER_FLAG);
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		        paint.setStyle(Paint.Style.FILL);
		        paint.setColor(collageLayout.getBorder().getColor());
		        canvas.drawRect(0, 0, collageBitmap.getWidth(), collageBitmap.getHeight(), paint);
				break;
			}
			case TEXTURE :
			{
				Paint paint = CollageRenderUtils.createTilePaint(collageLayout.getBorder().getStyle(), context.getResources());
		        canvas.drawRect(0, 0, collageBitmap.getWidth(), collageBitmap.getHeight(), paint);
				break;
			}
		}
	}
	
	/**
	 * Each overlay is drawn under its own matrix; save and restore keep that matrix from carrying
	 * over to the next overlay, and overlays without a renderer are skipped.
	 */
	private void drawOverlays()
	{
		for (PhotoCollageOverlay overlay : collage.getOverlayList().getOverlays())
		{
			OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
			
			if (renderer != null)
			{
				renderer.setSize(collageBitmap.getWidth(), collageBitmap.getHeight());
				canvas.save();
				canvas.concat(renderer.getMatrix());
				renderer.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	/**
	 * Null entries are cells whose request has not been made or has already delivered its result.
	 */
	private void cancelImageRequests()
	{
		// cancel image requests
		for (int i = 0; i < imageRequests.length; i++)
		{
			if (imageRequests[i] != null)
			{
				ImageManager.getInstance().cancelRequest(imageRequests[i]);
			}
		}
	}
	
	public boolean isCancelled()
	{
		synchronized (lock)
		{
			return cancelled;
		}
	}
	
	/**
	 * Asks the item for a photo URL sized to the cell, with the result going to an
	 * ArtworkLoadListener; if that call throws, the cell falls back to loading the item's artwork
	 * URL directly.
	 */
	private void requestArtwork(int cellIndex, MediaItem item, int width, int height)
	{
		try
		{
			item.fetchPhotoUrl(-1, width, height, new ArtworkLoadListener(this, cellIndex, width, height, item));
		}
		catch (Exception e)
		{
			loadCellImage(cellIndex, item, width, height);
		}
	}
	
	// public methods - rendering
	
	/**
	 * Cancels the render operation.
	 */
	public void cancel()
	{
		// The request list is cancelled under the same lock that guards the flag.
		synchronized (lock)
		{
			cancelled = true;
			cancelImageRequests();
		}
	}
	
	/**
	 * Renders the photo collage.
	 * @param progressListener The rendering progress listener. May be <code>null</code>.
	 * @param completionListener The rendering completion listener. May be <code>null</code>.
	 * @throws IllegalStateException if already rendering.
	 */
	public void render(OnRenderProgressListener progressListener, OnRenderCompleteListener completionListener)
	{
		// Guards against overlapping renders, since all per-render fields below are replaced.
		if (rendering)
		{
			throw new IllegalStateException();
		}
		
		rendering = true;
		this.progressListener = progressListener;
		this.completionListener = completionListener;
		finished = false;
		renderError = null;
		// Every cell starts IDLE; completion is detected when none is left IDLE.
		cellStates = new CellState[collageLayout.getCellCount()];
		
		for (int i = 0; i < cellStates.length; i++)
		{
			cellStates[i] = CellState.IDLE;
		}
		
		cellSize = cellSizePx;
		imageRequests = new ImageRequest2[cellStates.length];
		handler = new Handler();
		
		// finishRender here reports cancellation, and nothing is allocated or drawn.
		if (isCancelled())
		{
			finishRender();
			return;
		}
		
		// allocate bitmap and canvas, and apply global rendering options
		collageBitmap = Bitmap.createBitmap((int)(collageLayout.getSpacing() * cellSizePx), cellSizePx, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(collageBitmap);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// DST_IN keeps the layer's existing pixels only where the mask is opaque, which cuts the
		// cell to rounded corners.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		matrix = new Matrix();
		cellBounds = new RectF();
		placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		placeholderPaint.setStyle(Paint.Style.FILL);
		placeholderPaint.setColor(placeholderColor);
		
		drawBackground();
		
		// Stays false when no cell has a media item, which means nothing is loaded and the render
		// must finish here.
		boolean renderingCells = false;
		
		for (int i = 0; i < cellStates.length; i++)
		{
			PhotoCollageCell cell = collageLayout.getCell(i);
			
			if (cell.item != null)
			{
				renderCell(i, cell);
				renderingCells = true;
			}
			else
			{
				cellStates[i] = CellState.RENDERED;
				notifyProgress();
			}
		}
		
		boolean pending = false;
		
		for (CellState state : cellStates)
		{
			if (state == CellState.IDLE)
			{
				pending = true;
				break;
			}
		}
		
		// Finishes when no cell had an item, or when every cell completed during the loop and no
		// finishRender ran yet: with cell 0 served from cache and cell 1 empty, onImageLoaded
		// still saw cell 1 IDLE. If a synchronous load already finished the render, rendering is
		// false and this is skipped.
		if (!renderingCells || (rendering && !pending))
		{
			finishRender();
		}
	}
	
	private void renderCell(int cellIndex, PhotoCollageCell cell)
	{
		// get the cell's media item
		MediaItem item = cell.item;
		
		// metrics: cell rect
		RectF cellRect = new RectF();
		collageLayout.computeCellRect(cellIndex, cellRect);
		CollageRenderUtils.scaleRect(cellRect, cellSize);
		// The float rect is truncated, so a 300.7 px wide cell is requested at 300 px.
		int width = (int)cellRect.width(), height = (int)cellRect.height();
		
		if (fastMode)
		{
			int maxSideLength = Math.max(width, height);
			// Example: a 1200 by 800 cell has a longer side of 1200, above 1126, so it goes
			// through requestArtwork even in fast mode.
			boolean loadArtworData = maxSideLength > 1126;
			
			if (loadArtworData)
			{
				requestArtwork(cellIndex, item, width, height);
			}
			else
			{
				loadCellImage(cellIndex, item, width, height);
			}
		}
		else
		{
			requestArtwork(cellIndex, item, width, height);
		}
	}
	
	/**
	 * Loads the item's artwork URL for one cell; also the fallback when the photo URL lookup
	 * fails.
	 */
	final void loadCellImage(int cellIndex, MediaItem item, int width, int height)
	{
		// attempt to load image from cache immediately
		if (fastMode)
		{
			ImageData image = ImageManager.getInstance().getCachedImage(item.getArtworkURL(), width, height, 3);
	
			if (image != null)
			{
				// A cache hit completes the cell synchronously, before render() returns.
				onImageLoaded(cellIndex, image, null);
				return;
			}
		}
		
		ImageOptions options = new ImageOptions();
		options.setQuality(fastMode ? 5 : 4);
		options.setMode(fastMode ? 0 : 1);
		options.setSampleSize(1);
		options.setRotate(false);
		options.setCacheResult(true);
		requestImage(cellIndex, item.getArtworkURL(), width, height, options);
	}
	
	/**
	 * The request is stored by cell so cancelImageRequests can cancel it while it is outstanding.
	 */
	final void requestImage(int cellIndex, URL imageUrl, int width, int height, ImageOptions options)
	{
		ImageRequest2 request = ImageManager.getInstance().requestImage(imageUrl, width, height, 2, options, new CellImageRequestListener(this, cellIndex));
		imageRequests[cellIndex] = request;
	}
	
	/**
	 * Records the first error, draws the image or a placeholder when none arrived, marks the cell
	 * and finishes the render when it was the last idle cell.
	 */
	final void onImageLoaded(int cellIndex, ImageData image, Throwable error)
	{
		if (error != null && renderError == null)
		{
			renderError = error;
		}
		
		if (image != null)
		{
			drawImage(cellIndex, image);
		}
		else
		{
			drawPlaceholder(cellIndex);
		}
		
		// A cell with an error is FAILED even if an image was also delivered and drawn.
		cellStates[cellIndex] = error != null ? CellState.FAILED : CellState.RENDERED;
		notifyProgress();
		
		boolean finished = true;
		
		for (CellState state : cellStates)
		{
			if (state == CellState.IDLE)
			{
				finished = false;
				break;
			}
		}
		
		
		// Cancellation finishes at once even with cells outstanding; the finished flag keeps later
		// results from notifying the listener again.
		if (finished || isCancelled())
		{
			finishRender();
		}
	}
	
	/**
	 * Fills the cell with the placeholder color, then draws the placeholder image centered on it,
	 * masked to rounded corners when the layout has a corner radius.
	 */
	private void drawPlaceholder(int cellIndex)
	{
		if (placeholderBitmap != null)
		{
			float radius = CollageRenderUtils.ceilScaled(collageLayout.getCornerRadius(), cellSize);
			
			// metrics: cell rect in collage space
			collageLayout.computeCellRect(cellIndex, cellBounds);
			CollageRenderUtils.scaleRect(cellBounds, cellSize);
			int width = (int)cellBounds.width();
			int height = (int)cellBounds.height();
			
			// A cell that truncates to zero width or height draws nothing, though onImageLoaded
			// still marks it.
			if (width == 0 || height == 0)
			{
				return;
			}
	
			// apply transform
			Matrix matrix = new Matrix();
			// Integer centering: a 300 by 200 cell with a 100 by 100 placeholder gives an offset
			// of (100, 50).
			matrix.postTranslate((width - placeholderWidth) / 2, (height - placeholderHeight) / 2);
			
			// metrics: cell rect in local space
			RectF localRect = new RectF(0, 0, cellBounds.width(), cellBounds.height());
			canvas.save();
			// The clip keeps a placeholder larger than the cell from spilling into neighbouring
			// cells.
			canvas.clipRect(cellBounds);
			
			// metrics: translate to cell origin
			canvas.translate(cellBounds.left, cellBounds.top);
			
			// allocate and clear layer bitmap
			if (radius > 0)
			{
				// The offscreen layer confines the DST_IN mask to this cell's pixels instead of
				// the whole collage.
				canvas.saveLayer(0, 0, width, height, placeholderPaint, Canvas.ALL_SAVE_FLAG);
			}

			canvas.drawRect(localRect, placeholderPaint);
			
			// render placeholder image using layer canvas
			canvas.drawBitmap(placeholderBitmap.getBitmap(), matrix, placeholderPaint);
			
			if (radius > 0)
			{
				// apply rounded corner mask
				canvas.drawBitmap(CollageRenderUtils.createRoundedMask(width, height, radius), this.matrix, maskPaint);
				// This restore composites the masked layer; the later restore undoes the clip and
				// translation.
				canvas.restore();
			}
			
			canvas.restore();
		}
	}
	
	/**
	 * Draws a loaded image into its cell with the transform from computeCellMatrix, clipped to the
	 * cell and masked to rounded corners when a corner radius is set.
	 */
	private void drawImage(int cellIndex, ImageData image)
	{
		// compute cell transform matrix
		Matrix matrix = CollageRenderUtils.computeCellMatrix(image, collageLayout, cellIndex, cellSize);
		
		float radius = CollageRenderUtils.ceilScaled(collageLayout.getCornerRadius(), cellSize);
		
		// metrics: cell rect in collage space
		collageLayout.computeCellRect(cellIndex, cellBounds);
		CollageRenderUtils.scaleRect(cellBounds, cellSize);
		int width = (int)cellBounds.width();
		int height = (int)cellBounds.height();
		
		// A zero-sized cell is skipped, leaving only the background there.
		if (width == 0 || height == 0)
		{
			return;
		}
		
		canvas.save();
		canvas.clipRect(cellBounds);
		// metrics: translate to cell origin
		canvas.translate(cellBounds.left, cellBounds.top);
		
		// allocate and clear layer bitmap
		if (radius > 0)
		{
			// The layer isolates the image so the rounded mask affects only this cell.
			canvas.saveLayer(0, 0, width, height, bitmapPaint, Canvas.ALL_SAVE_FLAG);
		}
		
		// render cell image using layer canvas
		canvas.drawBitmap(image.getBitmap(), matrix, bitmapPaint);
		
		if (radius > 0)
		{
			// apply rounded corner mask
			canvas.drawBitmap(CollageRenderUtils.createRoundedMask(width, height, radius), this.matrix, maskPaint);
			// Composites the masked layer before the outer restore removes the clip and
			// translation.
			canvas.restore();
		}
		
		canvas.restore();
	}
}
