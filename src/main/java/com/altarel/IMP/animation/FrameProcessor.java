/*
 * Converts one photo into the LZW-compressed palette indices of a GIF image. process renders the
 * frame, reads its pixels, maps each one to an index with the shared quantizer, and passes the
 * indices to compress. compress drives an LzwState, which holds the code table and the current
 * code width, and a BitWriter that packs the codes into bytes. Calls share only the renderer and
 * the quantizer.
 */
package com.altarel.IMP.animation;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Turns one frame into GIF image data: renders it, maps every pixel to the shared palette and
 * LZW-compresses the indices. Frames can be processed on several threads at once.
 */
public class FrameProcessor
{
    /**
     * Largest 12-bit code; once the next free code would pass it, the table is cleared instead of
     * grown.
     */
    private static final int MAX_CODE = 4095;

    private final FrameRenderer renderer;
    private final MedianCutQuantizer quantizer;

    public FrameProcessor(FrameRenderer renderer, MedianCutQuantizer quantizer)
    {
        this.renderer = renderer;
        this.quantizer = quantizer;
    }

    public EncodedFrame process(Uri uri)
    {
        Bitmap bitmap = renderer.render(uri);
        if (bitmap == null)
        {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied out, so the rendered bitmap is freed before the slower
        // quantizing and compressing.
        bitmap.recycle();

        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            // Storing the index in a byte relies on the palette having at most 256 entries;
            // compress reads it back unsigned with & 0xff.
            indices[i] = (byte) quantizer.indexOf(pixels[i]);
        }

        // With 8, the clear code is 256, the end code 257, the first free code 258, and codes
        // start 9 bits wide.
        int minCodeSize = 8;
        return new EncodedFrame(width, height, quantizer.getPalette(), minCodeSize, compress(indices, minCodeSize));
    }

    /**
     * GIF variant of LZW: variable code width starting at minCodeSize + 1 bits, widened as soon
     * as the next free code needs one more bit, a clear code when the table is full, codes packed
     * least significant bit first.
     */
    private static byte[] compress(byte[] indices, int minCodeSize)
    {
        LzwState state = new LzwState(minCodeSize);
        state.out.write(state.clearCode, state.codeSize);
        if (indices.length == 0)
        {
            state.out.write(state.endCode, state.codeSize);
            return state.out.toByteArray();
        }

        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++)
        {
            int k = indices[i] & 0xff;
            // The key joins the prefix code (at most 4095, 12 bits) with the next index (8 bits),
            // so it fits in an int.
            int key = (prefix << 8) | k;
            Integer code = state.codes.get(key);
            if (code != null)
            {
                prefix = code;
                continue;
            }

            // No longer match: the longest known prefix is written, then prefix + k gets the next
            // free code, or a clear code resets the table once every 12-bit code is taken.
            state.emit(prefix);
            if (state.nextCode <= MAX_CODE)
            {
                state.codes.put(key, state.nextCode++);
            }
            else
            {
                // The clear code is written at the width still in force, before reset drops it
                // back to minCodeSize + 1 bits.
                state.out.write(state.clearCode, state.codeSize);
                state.reset();
            }
            prefix = k;
        }
        // The last pending prefix is written only here, after the loop.
        state.emit(prefix);
        state.out.write(state.endCode, state.codeSize);
        return state.out.toByteArray();
    }

    private static final class LzwState
    {
        final BitWriter out = new BitWriter();
        final HashMap<Integer, Integer> codes = new HashMap<>();
        final int minCodeSize;
        final int clearCode;
        final int endCode;
        int nextCode;
        int codeSize;

        LzwState(int minCodeSize)
        {
            this.minCodeSize = minCodeSize;
            clearCode = 1 << minCodeSize;
            endCode = clearCode + 1;
            reset();
        }

        void reset()
        {
            codes.clear();
            nextCode = endCode + 1;
            codeSize = minCodeSize + 1;
        }

        void emit(int code)
        {
            out.write(code, codeSize);
            // Width grows right after a code is written once nextCode no longer fits: at 9 bits,
            // once nextCode reaches 512, later codes take 10 bits.
            if (nextCode > (1 << codeSize) - 1 && codeSize < 12)
                codeSize++;
        }
    }

    private static final class BitWriter
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int buffer;
        private int bits;

        void write(int code, int size)
        {
            // New bits go above the pending ones; fewer than 8 remain and a code has at most 12
            // bits, so the buffer stays within an int. Writing the 9-bit clear code 256 to an
            // empty writer emits 0x00 and leaves one set bit pending.
            buffer |= code << bits;
            bits += size;
            while (bits >= 8)
            {
                bytes.write(buffer & 0xff);
                buffer >>>= 8;
                bits -= 8;
            }
        }

        byte[] toByteArray()
        {
            // A partial last byte is written with its unused high bits zero.
            if (bits > 0)
            {
                bytes.write(buffer & 0xff);
                buffer = 0;
                bits = 0;
            }
            return bytes.toByteArray();
        }
    }
}
