/*
 * Wraps one string into lines that fit a pixel width, a line count and a height, caches that
 * layout and draws it onto a Canvas. computeLayout splits the text at linefeeds, trims spaces and
 * tabs around wrapped lines, asks the TextPaint how many characters fit, backs off to a word
 * boundary, and stores each line as a start/end pair. Font metrics are read lazily by
 * getLineHeight and kept until the text size changes. Changing the text, line limit or text size
 * discards the layout, so computeLayout must run again before draw shows anything. When visible
 * text is left over, draw ellipsizes the last line.
 */
package com.altarel.IMP.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Computes and displays wrapped text and measures its dimensions.
 */
public final class WrappedTextLayout {
    private TextPaint m_paint;
    private String m_text;
    /**
     * Number of lines from the last computeLayout; zero after a reset, which makes draw output
     * nothing.
     */
    private short m_lineCount;
    /**
     * Positive distance from baseline to the top of the font; -1 means the metrics have not been
     * read yet.
     */
    private float m_ascent;
    private float m_descentWithLeading;
    /**
     * Limits used by the last computeLayout, compared to skip repeated work and reused by draw as
     * the ellipsis width.
     */
    private int m_maxWidth;
    private int m_maxHeight;
    /**
     * Two entries per line: line i spans characters [2i, 2i+1) as start and end indices into
     * m_text.
     */
    private int[] m_lineOffsets;
    private short m_maxLines;
    private int m_measuredWidth;
    private TextUtils.TruncateAt m_ellipsize;
    /**
     * False when text other than spaces, tabs, linefeeds or carriage returns remained after the
     * last layout.
     */
    private boolean m_complete;

    public WrappedTextLayout() {
        m_text = "";
        m_ellipsize = TextUtils.TruncateAt.END;
        m_maxLines = 1;
        m_measuredWidth = -1;
        m_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        m_ascent = -1f;
    }

    private void resetLayout() {
        m_measuredWidth = -1;
        m_lineCount = 0;
        m_lineOffsets = null;
    }

    private void resetMetrics() {
        m_ascent = -1f;
        m_descentWithLeading = -1f;
    }

    public void setText(String text) {
        m_text = text == null ? "" : text;
        resetLayout();
    }

    /**
     * Returns the width of the widest linefeed-separated paragraph measured without wrapping; for
     * "ab\ncd" it measures "ab\n" and then "cd" and keeps the larger width.
     */
    public float measureMaxLineWidth() {
        int textLength = m_text.length();
        if (textLength == 0) {
            return 0f;
        }

        final char SPACE = ' ';
        final char TAB = '\t';
        final char LINEFEED = '\n';

        // Scan paragraph by paragraph
        float maxMeasuredWidth = 0;
        int paraStart = 0;
        int paraCount = 0;
        while (true) {
            int paraEnd = m_text.indexOf(LINEFEED, paraStart);
            if (paraEnd == -1) {
                // For the last paragraph without a linefeed the end is the text length, so its
                // final character is included in the measured range.
                paraEnd = textLength;
            } else {
                // Moves the end past the linefeed, so the measured range includes it and the next
                // paragraph starts right after it.
                ++paraEnd;
            }

            if (paraCount > 0) {
                for (int i = paraStart; i < paraEnd; i++) {
                    char c = m_text.charAt(i);
                    if (c != SPACE && c != TAB) {
                        break;
                    }
                }
            }

            for (int i = paraEnd - 1; i >= paraStart; i--) {
                char c = m_text.charAt(i);
                if (c != SPACE && c != TAB) {
                    break;
                }
            }

            if (paraEnd > paraStart) {
                float lineWidth = m_paint.measureText(m_text, paraStart, paraEnd);
                maxMeasuredWidth = Math.max(lineWidth, maxMeasuredWidth);
            }

            // Stops once the range reaches the end of the text, which also ends the loop when the
            // text ends in a linefeed.
            if (paraEnd >= textLength) {
                break;
            }

            paraCount++;
            paraStart = paraEnd;
        }

        return maxMeasuredWidth;
    }

    /**
     * Width of the widest line laid out by computeLayout.
     */
    public float getWidth() {
        return m_measuredWidth;
    }

    /**
     * Height of the lines laid out by computeLayout.
     */
    public float getHeight() {
        // With 3 lines and a line height of 27 this gives 81.
        return m_lineCount * getLineHeight();
    }

    public String getText() {
        return m_text;
    }

    public int getColor() {
        return m_paint.getColor();
    }

    public float getTextSize() {
        return m_paint.getTextSize();
    }

    public void setMaxLines(int maxLines) {
        // Negative limits become 0, and with 0 computeLayout lays out no lines at all.
        maxLines = (short) Math.max(maxLines, 0);
        if (this.m_maxLines != maxLines) {
            this.m_maxLines = (short) maxLines;
            resetLayout();
        }
    }

    public void setColor(int color) {
        m_paint.setColor(color);
    }

    public void setTextSize(float size) {
        if (size != m_paint.getTextSize()) {
            m_paint.setTextSize(size);
            // Metrics are cleared before the layout so the next getLineHeight reads them again at
            // the new size.
            resetMetrics();
            resetLayout();
        }
    }

    /**
     * FontMetrics.ascent is negative, so it is negated; ascent -20, descent 5 and leading 2 give
     * 20 + 7 = 27.
     */
    public float getLineHeight() {
        if (m_ascent < 0) {
            Paint.FontMetrics metrics = m_paint.getFontMetrics();
            m_ascent = -metrics.ascent;
            m_descentWithLeading = metrics.descent + metrics.leading;
        }

        return m_ascent + m_descentWithLeading;
    }

    public void computeLayout(int maxWidth, int maxHeight) {
        // Negative limits mean "unbounded"
        if (maxWidth < 0) {
            // Negative limits mean unbounded and are replaced by 32767, which also becomes the
            // cached limit.
            maxWidth = 0x7FFF;
        }

        if (maxHeight < 0) {
            maxHeight = 0x7FFF;
        }

        if (maxWidth == m_maxWidth && maxHeight == m_maxHeight) {
            // Already calculated
            if (this.m_ascent != -1 && m_measuredWidth != -1) {
                return;
            }
        }

        // constants
        final char TAB = '\t';
        final char SPACE = ' ';
        final char LINEFEED = '\n';
        final char CR = '\r';
        float lineHeight = getLineHeight();
        int textLength = m_text.length();
        // One-element array that breakText fills with the width of the characters it counted.
        float[] measuredWidth = new float[1];
        int lineOffsetCount = 0;
        int lineOffsetCapacity = 4;
        // Growable buffer of start/end pairs, copied to an array of exact length at the end.
        int[] lineOffsets = new int[lineOffsetCapacity];
        float totalHeight = 0;
        float maxMeasuredWidth = 0;
        int currParaIndex = 0;
        short lineCount = 0;

        // A line is added while the height so far is below maxHeight, so the last line may pass
        // it: with line height 27 and maxHeight 50, a second line brings the total to 54 and then
        // the loop stops.
        while (currParaIndex < textLength && lineCount < m_maxLines && totalHeight < maxHeight) {
            // counting number of characters in current paragraph
            int paraCharCount = 0;

            for (int i = currParaIndex; i < textLength; i++) {
                if (m_text.charAt(i) == LINEFEED) {
                    break;
                }
                paraCharCount++;
            }

            // lines of the current paragraph
            int lineStart = currParaIndex;
            int lineIndex = 0;
            int charCount = paraCharCount;

            // do-while gives even an empty paragraph one empty line, so blank lines still take
            // vertical space.
            do {
                // trim trailing and leading tabs and spaces
                if (lineIndex > 0) {
                    int offset = 0;
                    for (int i = lineStart; i < lineStart + charCount; i++) {
                        if (m_text.charAt(i) == SPACE || m_text.charAt(i) == TAB) {
                            offset++;
                        } else {
                            break;
                        }
                    }
                    lineStart += offset;
                    charCount -= offset;
                }

                if (charCount > 0) {
                    int offset = 0;
                    for (int i = lineStart + charCount - 1; i >= lineStart; i--) {
                        if (m_text.charAt(i) == SPACE || m_text.charAt(i) == TAB) {
                            offset++;
                        } else {
                            break;
                        }
                    }
                    charCount -= offset;
                }
                // Break line and add it
                int charsMeasured = m_paint.breakText(m_text, lineStart, lineStart + charCount,
                        true, maxWidth, measuredWidth);
                int backtrackCount = 0;
                // Don't break words
                for (int i = lineStart + charsMeasured; i > lineStart; i--) {
                    char priorChar = m_text.charAt(i - 1);
                    char nextChar = i < textLength ? m_text.charAt(i) : ' ';
                    if (isWordBoundary(priorChar, nextChar)) {
                        break;
                    }
                    backtrackCount++;
                }

                // If no boundary exists in the measured run, the hard break is kept so a long word
                // is still split.
                if (backtrackCount < charsMeasured) {
                    charsMeasured -= backtrackCount;
                }

                // Each line adds two entries, so the buffer fills exactly; after two lines, 4 == 4
                // and capacity doubles to 8.
                if (lineOffsetCount == lineOffsetCapacity) {
                    lineOffsetCapacity *= 2;
                    int[] newLineOffsets = new int[lineOffsetCapacity];
                    System.arraycopy(lineOffsets, 0, newLineOffsets, 0, lineOffsets.length);
                    lineOffsets = newLineOffsets;
                }

                lineOffsets[lineOffsetCount + 0] = lineStart;
                lineOffsets[lineOffsetCount + 1] = lineStart + charsMeasured;
                lineOffsetCount += 2;
                lineCount++;
                totalHeight += lineHeight;
                maxMeasuredWidth = Math.max(maxMeasuredWidth, measuredWidth[0]);

                // advance the line
                charCount -= charsMeasured;
                lineStart += charsMeasured;
                lineIndex++;
            } while (charCount > 0 && lineCount < m_maxLines && totalHeight < maxHeight);

            // advance the paragraph
            if (charCount == 0) {
                // The whole paragraph was used; the +1 skips its linefeed.
                currParaIndex += paraCharCount + 1;
            } else {
                currParaIndex += paraCharCount - charCount;
            }
        }

        // Determine if all text has been laid out
        m_complete = true;

        // Only whitespace left after the last laid-out position still counts as complete.
        for (int i = currParaIndex; i < textLength; i++) {
            char c = m_text.charAt(i);
            if (c != SPACE && c != TAB && c != LINEFEED && c != CR) {
                m_complete = false;
                break;
            }
        }

        m_lineOffsets = new int[lineOffsetCount];
        System.arraycopy(lineOffsets, 0, m_lineOffsets, 0, lineOffsetCount);
        m_lineCount = lineCount;
        // Rounded up so the reported width never cuts off a partly covered pixel.
        m_measuredWidth = (int) (Math.ceil(maxMeasuredWidth));
        int n = (int) (Math.ceil(totalHeight));
        m_maxWidth = maxWidth;
        m_maxHeight = maxHeight;
    }

    /**
     * Draws each stored line with its baseline one ascent below the running top, starting at y,
     * then moves down by descent plus leading.
     */
    public void draw(Canvas canvas, int x, int y) {
        float dy = y;
        boolean limit = !m_complete;

        for (int i = 0; i < m_lineCount; i++) {
            String text = m_text;
            int start = m_lineOffsets[(i << 1) + 0];
            int end = m_lineOffsets[(i << 1) + 1];

            // When text was left over, the last line is replaced by everything from its start to
            // the end of the text, ellipsized to m_maxWidth, so the ellipsis marks the hidden
            // rest.
            if (limit && i == m_lineCount - 1) {
                text = TextUtils.ellipsize(text.substring(start), m_paint, m_maxWidth, m_ellipsize)
                        .toString();
                start = 0;
                end = text.length();
            }

            dy += m_ascent;
            canvas.drawText(text, start, end, x, dy, m_paint);
            dy += m_descentWithLeading;
        }
    }

    /**
     * A break is allowed before whitespace or a carriage return, or after one of the listed
     * punctuation marks.
     */
    private boolean isWordBoundary(char priorChar, char nextChar) {
        return nextChar == '\t' || nextChar == '\n' || nextChar == '\r' || nextChar == ' '
                || priorChar == '!' || priorChar == '%' || priorChar == '\'' || priorChar == ')'
                || priorChar == ',' || priorChar == '?' || priorChar == '`' || priorChar == '}'
                || priorChar == '´' || priorChar == '.' || priorChar == '/' || priorChar == ':'
                || priorChar == ';' || priorChar == '\\' || priorChar == ']';
    }
}
