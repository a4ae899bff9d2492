/*
 * Renders a title card for a story, 896 by 504 pixels unless resized. The card stacks an image
 * loaded from the URL and cropped to 16:9, a colour layer over it, a title wrapped onto at most
 * two lines, and an optional secondary line. renderBitmap must run first: it loads the image,
 * chooses the base bitmap and colour, and draws the overlay. saveToFile, getPrerollUrl and
 * toPngBytes then compress the bitmap it stored.
 */
package com.altarel.IMP.realtimes;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.FontResolver;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.PathUtils;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import app.curation.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StoryThumbnail
{
    /**
     * Width and height set the image load size, the canvas size for a blank base, and every text
     * size and position. The setters affect only later renders.
     */
    private int width;
    private int height;
    private Bitmap bitmap;
    private Bitmap thumbnail;
    private URL url;
    private String primaryText;
    private String secondaryText;
    /**
     * The colour of the layer drawn over the whole card, chosen by renderBitmap. A value of 0 is
     * fully transparent, so a preroll asset shows through unchanged.
     */
    private int color;
    private int textColor;
    private int fallbackColor;
    private TextAlignment alignment;
    private int fontId;
    private final ImageOptions options;

    public StoryThumbnail(URL url, Theme theme)
    {
        this(url,
                theme.getPresentationTitle(),
                theme.getPresentationDescription(),
                theme.getTitleAlignment(),
                theme.getTitleFontId(),
                theme.getBackgroundColor());
    }

    public StoryThumbnail(URL url, String firstLine, String secondLine,
                          TextAlignment alignment, int fontId, int backgroundColor)
    {
        this.url = url;
        this.width = 896;
        this.height = 504;

        // Null texts become empty strings, so wrapping and the containment checks in drawOverlay
        // can call string methods directly.
        this.secondaryText = secondLine != null ? secondLine : "";
        this.primaryText = firstLine != null ? firstLine : "";
        this.alignment = alignment;
        this.fontId = fontId;
        this.fallbackColor = backgroundColor;
        this.thumbnail = null;
        this.textColor = Theme.DEFAULT_PREROLL_TEXT_COLOR;

        this.options = new ImageOptions();
        this.options.setQuality(5);
        this.options.setMode(0);
        this.options.setSampleSize(2);
        this.options.setRotate(true);
    }

    private AssetManager getAssetManager()
    {
        return (AppSession.getInstance()).getAssetManager();
    }

    /**
     * Returns null when fontId is 0 or the font fails to load, and drawOverlay then keeps the
     * paint's default typeface.
     */
    private Typeface getTypeface()
    {
        if (fontId != 0)
        {
            DownloadedFont font = FontResolver.loadFont(AppSession.getInstance().getApplicationContext(), fontId);
            return (font != null) ? font.getTypeface() : null;
        }

        return null;
    }

    private Bitmap cropThumbnail(Bitmap image, int width, int height)
    {
        // At the default size the requested ratio is 896 / 504, about 1.778; PhotoUtils chooses
        // the rectangle and BitmapUtils cuts it out.
        float aspectRatio = (float) width / (float) height;
        PhotoUtils pu = new PhotoUtils(image);
        return BitmapUtils.cropToRect(image, pu.smartCrop(aspectRatio, true));
    }

    private void loadThumbnail()
    {
        // Cleared first so a failed load leaves no image from an earlier render. Load exceptions
        // are logged and handled like a missing image.
        thumbnail = null;

        ImageData imageData = null;
        try
        {
            if (url != null)
            {
                imageData = ImageManager.getInstance().loadImage(url, width, height,
                        2, options);
            }
        }
        catch (Exception e)
        {
            RtLogger.error("RT-Story-Thumb", "Story Thumbnail - failed to load thumbnail");
        }

        if (imageData != null && imageData.getBitmap() != null)
        {
            thumbnail = imageData.getBitmap();
            // The exact float comparison skips cropping only when the ratio rounds to the same
            // float as 16:9, as with 1920 by 1080. An image of 4000 by 3000 gives about 1.333 and
            // is cropped. A zero height also skips cropping.
            int w = thumbnail.getWidth();
            int h = thumbnail.getHeight();
            // Crop to 16:9 when the image has another aspect ratio
            if (h != 0 && (float) w / h != 1.7777778f)
                thumbnail = cropThumbnail(thumbnail, width, height);
        }
        else
        {
            RtLogger.error("RT-Story-Thumb", "Story Thumbnail - thumbnail is null");
            thumbnail = null;
        }
    }

    public void setHeight(int h)
    {
        height = h;
    }

    public void setWidth(int w)
    {
        width = w;
    }

    private void drawLine(Canvas canvas, TextPaint textPaint, String line, float y)
    {
        // The anchor is centred at half the width by default. Left and right alignment inset it by
        // 10 percent, so at 896 pixels x is 90 or 806.
        int x = width / 2;
        float inx = width * 0.1f;
        switch (alignment) {
            case LEFT:
                x = Math.round(inx);
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case RIGHT:
                x = Math.round(width - inx);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                textPaint.setTextAlign(Paint.Align.CENTER);
        }

        canvas.drawText(line, x, y, textPaint);
    }

    private String[] wrapText(TextPaint textPaint, int maxWidth)
    {
        String line1 = "";
        String line2 = "";
        String delim = "\\s+";
        String [] tokens = this.primaryText.split(delim);
        String tmpString = "";
        String fittedLine = "";
        int i = 0;
        // Line one greedily takes words while it measures within maxWidth, and the i > 0 test
        // always takes the first word even when it is wider. fittedLine drops the trailing space
        // that line1 keeps for the next join.
        for (; i < tokens.length; i++)
        {
            tmpString = line1 + tokens[i];
            if (i > 0 && textPaint.measureText(tmpString) > maxWidth)
                break;
            line1 = tmpString + " ";
            fittedLine = tmpString;
        }

        StringBuilder tmpLine = new StringBuilder();
        for (; i < tokens.length; i++)
        {
            tmpString = tokens[i] + " ";
            tmpLine.append(tmpString);
        }

        line2 = tmpLine.toString();
        float w = textPaint.measureText(line2);
        // An overlong second line is first cut in proportion to the space available; for example,
        // 40 characters measuring 900 against 716 keep 31. It is then shortened one character at a
        // time until it fits with the ellipsis.
        if (w >= maxWidth)
        {
            String ellipsis = "...";
            int post = line2.length() - 1; // ignore trailing space
            int end = (int) (post * maxWidth / w);
            line2 = line2.substring(0, end);
            float x = textPaint.measureText(line2 + ellipsis);
            while (x > maxWidth)
            {
                line2 = line2.substring(0, line2.length() - 1);
                x = textPaint.measureText(line2 + ellipsis);
            }
            line2 = line2 + ellipsis;
        }

        return new String[]{ fittedLine, line2 };
    }

    private void drawOverlay(Bitmap bitmap)
    {
        if (bitmap == null)
            return;
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        backgroundPaint.setColor(color);

        Typeface typeface = getTypeface();
        if (typeface != null)
            textPaint.setTypeface(typeface);
        // Title text is a sixteenth of the width and secondary text a thirty-second, 56 and 28
        // pixels at a width of 896.
        int tfsz = width / 16;
        int secsz = width / 32;
        textPaint.setColor(textColor);
        textPaint.setTextSize(tfsz);

        if (thumbnail != null)
        {
            int left = (width - thumbnail.getWidth()) / 2;
            int top = (height - thumbnail.getHeight()) /2;
            canvas.drawBitmap(thumbnail, left, top, null);
        }

        // Draw background/translucent layer over the thumbnail
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        int maxWidth = (int)(width * 0.8f);
        String[] lines = wrapText(textPaint, maxWidth);

        boolean secondLine = false;
        // The secondary line is shown only when it is non-empty and neither text contains the
        // other. So a title "Beach" with the description "Beach trip" shows the title alone.
        secondLine = !secondaryText.isEmpty() &&
                ((primaryText.isEmpty() || !secondaryText.contains(primaryText)) &&
                 (secondaryText.isEmpty() || !primaryText.contains(secondaryText)));
        // Adjust the title position based on the existence of the second line of text.
        float y = secondLine ? height * 0.47f : height * 0.55f;
        // With an empty title nothing is drawn here, but y still sets the base for the secondary
        // line.
        if (primaryText.length() > 0)
        {
            drawLine(canvas, textPaint, lines[0], y);
            if (!lines[1].isEmpty())
            {
                y += tfsz * 1.2f;
                drawLine(canvas, textPaint, lines[1], y);
            }
        }



        textPaint.setTextSize(secsz);
        // The secondary line goes 12 percent of the height below the last title baseline, about 60
        // pixels at 504.
        y  += (height * 0.12f);
        if (secondLine)
        {
            drawLine(canvas, textPaint, secondaryText, y);
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public URL saveToFile(File file) throws IOException
    {
        FileOutputStream output = null;
        try
        {
            output = new FileOutputStream(file);
            // Needs the bitmap from renderBitmap. The stream is closed in finally, and a failed
            // close is only printed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
        }
        finally
        {
            if (output != null)
                try { output.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return URL.fromFile(file);
    }

    public URL getPrerollUrl() throws IOException
    {
        File dir = AppConfigProvider.getAppConfig()
                .getPrerollDirectory(AppSession.getInstance().getApplicationContext(), true);
        File file = new File(PathUtils.joinPath(dir.getAbsolutePath(),
                "preroll.png"));
        return saveToFile(file);
    }

    public byte[] toPngBytes()
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
        return outputStream.toByteArray();
    }

    public Bitmap renderBitmap() throws IOException
    {
        RtLogger.error("RT-Story-Thumb", "Story Thumbnail - start");
        loadThumbnail();
        String prerollAssetName = AppConfigProvider.getAppConfig().getPrerollAsset();

        bitmap = null;
        // The configured asset becomes the base only when no image loaded. It is decoded mutable
        // because a Canvas can only draw into a mutable bitmap.
        if (prerollAssetName != null && thumbnail == null)
        {
            AssetManager assets = getAssetManager();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            InputStream inputStream = assets.open(prerollAssetName);
            bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            inputStream.close();
            color = 0;
        }
        else
        {
            // A blank card takes the theme colour when an image loaded, otherwise the default
            // background colour, which then covers the empty bitmap.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            color = thumbnail != null ? fallbackColor : Theme.DEFAULT_BACKGROUND_COLOR;
        }

        drawOverlay(bitmap);

        RtLogger.error("RT-Story-Thumb", "Story Thumbnail - finished");
        return bitmap;
    }
};
