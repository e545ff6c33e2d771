/*
 * Parses a GIF held in a byte array into a list of full-size frames. decode walks the blocks after
 * the header and global palette. Extensions are skipped, except that a graphic control block sets
 * the transparent index for the next image. Each image's sub-blocks are joined, unpacked by lzw
 * into palette indices, placed by the interlace row order and painted over one shared ARGB screen
 * buffer. An image is made from that buffer after every image block, so later frames keep earlier
 * pixels wherever the new image is transparent or smaller. Any exception stops decoding and keeps
 * the frames made so far.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Decodes a GIF (87a/89a): each image drawn over the ones before it makes a frame. */
public class GifDecoder
{
    private Vector frames = new Vector();

    public static GifDecoder decode(byte[] d)
    {
        GifDecoder g = new GifDecoder();
        try
        {
            // The width and height sit at offsets 6 and 8 and the packed flags at 10. p=13 skips
            // the 6-byte signature and the 7-byte screen descriptor.
            int w = u16(d, 6), h = u16(d, 8), p = 13, trans = -1;
            // A palette of 2<<n entries has 2^(n+1) colours; for example, n=7 gives 256 colours
            // and 768 bytes.
            int[] global = (d[10] & 0x80) != 0 ? palette(d, p, 2 << (d[10] & 7)) : null;
            p += global == null ? 0 : global.length * 3;
            // The buffer starts all zero, which means fully transparent black, since the frames
            // are built with alpha.
            int[] screen = new int[w * h];
            while (p < d.length && d[p] != 0x3B)
            {
                if (d[p++] == 0x21)
                {
                    // an extension: the graphic control one gives the transparent index
                    if ((d[p] & 0xff) == 0xF9 && (d[p + 2] & 1) != 0)
                    {
                        trans = d[p + 5] & 0xff;
                    }
                    // Skips the label byte, then hops over sub-blocks by their length bytes until
                    // the zero terminator.
                    p++;
                    while (d[p] != 0)
                    {
                        p += (d[p] & 0xff) + 1;
                    }
                    p++;
                    continue;
                }
                // The byte consumed at the loop head was the image separator; the 9-byte
                // descriptor then gives position, size and flags.
                int ix = u16(d, p), iy = u16(d, p + 2), iw = u16(d, p + 4), ih = u16(d, p + 6), f = d[p + 8];
                p += 9;
                int[] pal = (f & 0x80) != 0 ? palette(d, p, 2 << (f & 7)) : global;
                p += pal == global ? 0 : pal.length * 3;
                // The minimum code size is followed by length-prefixed data sub-blocks, which are
                // concatenated here before decoding.
                int min = d[p++];
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while (d[p] != 0)
                {
                    data.write(d, p + 1, d[p] & 0xff);
                    p += (d[p] & 0xff) + 1;
                }
                p++;
                byte[] pix = lzw(data.toByteArray(), min, iw * ih);
                // the rows of an interlaced image come in four passes
                int[] rows = new int[ih], lace = (f & 0x40) != 0 ? new int[] {0, 8, 4, 8, 2, 4, 1, 2} : new int[] {0, 1};
                int k = 0;
                for (int j = 0; j < lace.length; j += 2)
                {
                    for (int r = lace[j]; r < ih; r += lace[j + 1])
                    {
                        rows[k++] = r;
                    }
                }
                for (int y = 0; y < ih; y++)
                {
                    for (int x = 0; x < iw; x++)
                    {
                        int c = pix[y * iw + x] & 0xff, sx = ix + x, sy = iy + rows[y];
                        // Transparent indices, indices past the palette and pixels outside the
                        // logical screen leave the earlier content in place.
                        if (c != trans && c < pal.length && sx < w && sy < h)
                        {
                            screen[sy * w + sx] = pal[c];
                        }
                    }
                }
                g.frames.addElement(Image.createRGBImage(screen, w, h, true));
                // The transparent index is reset because a graphic control block applies only to
                // the image that follows it.
                trans = -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return g;
    }

    private static int u16(byte[] d, int p)
    {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
    }

    private static int[] palette(byte[] d, int p, int n)
    {
        int[] c = new int[n];
        for (int i = 0; i < n; i++, p += 3)
        {
            c[i] = 0xff000000 | (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff);
        }
        return c;
    }

    /** LZW with variable code sizes, as GIF packs it. */
    private static byte[] lzw(byte[] data, int min, int count)
    {
        byte[] pix = new byte[count], suffix = new byte[4096], stack = new byte[4097];
        short[] prefix = new short[4096];
        // With min=2, clear is 4, end is 5, the first free code is 6 and codes start at 3 bits.
        int clear = 1 << min, size = min + 1, next = clear + 2, old = -1, first = 0, bits = 0, acc = 0, b = 0, n = 0;
        for (int i = 0; i < clear; i++)
        {
            suffix[i] = (byte) i;
        }
        while (n < count)
        {
            while (bits < size && b < data.length)
            {
                // Bits are gathered least-significant first, as GIF packs them.
                acc |= (data[b++] & 0xff) << bits;
                bits += 8;
            }
            // When the data runs out, decoding stops, and any pixels not yet written stay at index
            // 0.
            if (bits < size)
            {
                break;
            }
            int code = acc & (1 << size) - 1, in = code, top = 0;
            acc >>= size;
            bits -= size;
            if (code == clear)
            {
                size = min + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1)
            {
                break;
            }
            // The first code after a clear is output as is and starts the chain, without adding a
            // table entry.
            if (old == -1)
            {
                pix[n++] = suffix[code];
                old = first = code;
                continue;
            }
            // A code not yet in the table stands for the previous string plus its own first
            // character. That character is pushed first because the stack is emptied in reverse.
            if (code >= next)
            {
                stack[top++] = (byte) first;
                code = old;
            }
            // Walking the prefix chain yields the string backwards onto the stack. 4097 slots
            // cover a 4096-long chain plus the extra character above.
            while (code >= clear)
            {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (next < 4096)
            {
                prefix[next] = (short) old;
                suffix[next++] = (byte) first;
                // The code width grows when the next free code needs one more bit, up to 12. After
                // 4096 entries the table stops growing until a clear code.
                if (next == 1 << size && size < 12)
                {
                    size++;
                }
            }
            old = in;
            while (top > 0 && n < count)
            {
                pix[n++] = stack[--top];
            }
        }
        return pix;
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    /**
     * Returns only the first frame; getFrameCount lets a caller see whether any frame was decoded.
     */
    public Image getFrame()
    {
        return (Image) frames.elementAt(0);
    }
}
