/*
 * Serializes already compressed frames into a GIF89a byte stream, and must be started with start,
 * which writes the signature. The first addFrame also writes the logical screen, a 256-entry color
 * table from that frame's palette, and the loop extension. Each addFrame then writes a graphic
 * control extension, an image descriptor and the data sub-blocks, and finish writes the trailer.
 * The repeat count is read only at the first frame, while the delay is read at every frame. Write
 * failures come back as false.
 */
package com.altarel.IMP.animation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a stream: a header with the palette of the first frame as the global
 * color table, an optional looping extension, then one image per added frame.
 */
public class GifEncoder
{
    private OutputStream out;
    private int repeat = -1;
    private int delay;
    private boolean started;
    private boolean firstFrame = true;

    public boolean start(OutputStream out)
    {
        this.out = out;
        // Resetting firstFrame lets one encoder begin a new stream with its own header.
        firstFrame = true;
        try
        {
            writeString("GIF89a");
            started = true;
        }
        catch (IOException e)
        {
            started = false;
        }
        return started;
    }

    /**
     * 0 loops forever, a positive count repeats that often, -1 plays once.
     */
    public void setRepeat(int repeat)
    {
        this.repeat = repeat;
    }

    /**
     * @param delay the display time of each frame in milliseconds
     */
    public void setFrameDelay(float delay)
    {
        // GIF delays count hundredths of a second: 125 ms becomes round(12.5) = 13.
        this.delay = Math.round(delay / 10.0f);
    }

    public boolean addFrame(EncodedFrame frame)
    {
        // Frames are rejected before start succeeds and after finish.
        if (frame == null || !started)
            return false;

        try
        {
            if (firstFrame)
            {
                writeScreenDescriptor(frame);
                // Later frames' palettes are never written, so every frame's indices must refer to
                // this first palette.
                writePalette(frame.palette);
                if (repeat >= 0)
                    writeLoopExtension();
                firstFrame = false;
            }

            writeGraphicControlExtension();
            writeImageDescriptor(frame);
            out.write(frame.minCodeSize);
            writeSubBlocks(frame.data);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public boolean finish()
    {
        if (!started)
            return false;

        // Cleared first, so any later finish or addFrame returns false even when this write fails;
        // the stream is flushed but left open.
        started = false;
        try
        {
            out.write(0x3b);
            out.flush();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void writeScreenDescriptor(EncodedFrame frame) throws IOException
    {
        writeShort(frame.width);
        writeShort(frame.height);
        // global color table of 256 entries, 8 bits per channel
        out.write(0x80 | 0x70 | 0x07);
        out.write(0);
        out.write(0);
    }

    private void writePalette(int[] palette) throws IOException
    {
        // The screen descriptor announces 256 entries, so shorter palettes are padded with black.
        for (int i = 0; i < 256; i++)
        {
            int color = (i < palette.length) ? palette[i] : 0;
            out.write((color >> 16) & 0xff);
            out.write((color >> 8) & 0xff);
            out.write(color & 0xff);
        }
    }

    private void writeLoopExtension() throws IOException
    {
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        // Application extension with the NETSCAPE2.0 identifier; its 3-byte sub-block holds id 1
        // and the little-endian repeat count, then a zero terminator.
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeGraphicControlExtension() throws IOException
    {
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        // no transparency, frames are replaced whole
        out.write(0);
        writeShort(delay);
        out.write(0);
        out.write(0);
    }

    private void writeImageDescriptor(EncodedFrame frame) throws IOException
    {
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(frame.width);
        writeShort(frame.height);
        // the global color table is used
        out.write(0);
    }

    private void writeSubBlocks(byte[] data) throws IOException
    {
        int offset = 0;
        while (offset < data.length)
        {
            // Data goes out in sub-blocks of at most 255 bytes, each led by its length: 600 bytes
            // become 255, 255 and 90, then the zero block ends the image.
            int length = Math.min(255, data.length - offset);
            out.write(length);
            out.write(data, offset, length);
            offset += length;
        }
        out.write(0);
    }

    private void writeShort(int value) throws IOException
    {
        // Little-endian: 300 is written as 0x2C, then 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Each char is written as its low byte, which suits the ASCII signature and
            // identifier.
            out.write((byte) s.charAt(i));
        }
    }
}
