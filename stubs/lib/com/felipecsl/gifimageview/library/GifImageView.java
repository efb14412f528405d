// Stand-in for com.felipecsl's GifImageView (not on Maven Central): an ImageView that plays a GIF's frames.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Arrays;

public class GifImageView extends ImageView implements Runnable {
    private Decoder decoder;
    private Bitmap frame;
    private boolean animating;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shows the first frame; plays on if startAnimation came first. Throws on data that is no GIF.
    public void setBytes(byte[] bytes) {
        removeCallbacks(this);
        decoder = new Decoder(bytes);
        frame = Bitmap.createBitmap(decoder.width, decoder.height, Bitmap.Config.ARGB_8888);
        run();
    }

    public void startAnimation() {
        animating = true;
        removeCallbacks(this);
        if (decoder != null) {
            run();
        }
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(this);
    }

    public void clear() {
        stopAnimation();
        decoder = null;
        frame = null;
        setImageDrawable(null);
    }

    /**
     * Here frames advance by postDelayed on the view's own thread, while the library's
     * GifImageView decodes and shows frames from a separate animation thread.
     */
    @Override
    public void run() {
        int delay = decoder.next();
        frame.setPixels(decoder.image, 0, decoder.width, 0, 0, decoder.width, decoder.height);
        setImageBitmap(frame);
        if (animating && decoder.frames != 1) {
            postDelayed(this, delay);
        }
    }

    // GIF87a/89a: draws frame after frame into image (ARGB), from the first again after the last;
    // frames is their count once known.
    static final class Decoder {
        final int width;
        final int height;
        final int[] image;
        int frames;
        private int index;
        private final byte[] data;
        private final int[] globalTable;
        private final int start;
        private int pos;
        private int delay;
        private int dispose;
        private int transparent = -1;
        private int lastDispose;
        private int[] lastRect;
        private int[] saved;

        Decoder(byte[] data) {
            this.data = data;
            if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
                throw new IllegalArgumentException("not a GIF");
            }
            pos = 6;
            width = u16();
            height = u16();
            int flags = u8();
            pos += 2;
            globalTable = (flags & 0x80) != 0 ? table(2 << (flags & 7)) : null;
            start = pos;
            image = new int[width * height];
        }

        private int u8() {
            return pos < data.length ? data[pos++] & 0xff : 0;
        }

        private int u16() {
            return u8() | u8() << 8;
        }

        private int[] table(int size) {
            int[] table = new int[size];
            for (int i = 0; i < size; i++) {
                table[i] = 0xff000000 | u8() << 16 | u8() << 8 | u8();
            }
            return table;
        }

        private void skipBlocks() {
            for (int size = u8(); size > 0; size = u8()) {
                pos += size;
            }
        }

        // Returns the frame's delay in ms (100 for the 0 and 10 that browsers also slow down).
        int next() {
            boolean rewound = false;
            while (true) {
                int block = u8();
                if (block == 0x2c) {
                    frame();
                    index++;
                    int ms = delay;
                    delay = 0;
                    return ms < 20 ? 100 : ms;
                } else if (block == 0x21 && u8() == 0xf9) {
                    u8();
                    int flags = u8();
                    delay = u16() * 10;
                    int index = u8();
                    transparent = (flags & 1) != 0 ? index : -1;
                    dispose = (flags >> 2) & 7;
                    u8();
                } else if (block == 0x21) {
                    skipBlocks();
                } else if (rewound) {
                    throw new IllegalArgumentException("GIF without frames");
                } else {
                    pos = start;
                    rewound = true;
                    frames = index;
                    index = 0;
                    Arrays.fill(image, 0);
                    lastDispose = 0;
                }
            }
        }

        private void frame() {
            if (lastDispose == 2) {
                for (int y = lastRect[1]; y < Math.min(lastRect[1] + lastRect[3], height); y++) {
                    int x = Math.min(lastRect[0], width);
                    Arrays.fill(image, y * width + x, y * width + Math.min(lastRect[0] + lastRect[2], width), 0);
                }
            } else if (lastDispose == 3 && saved != null) {
                System.arraycopy(saved, 0, image, 0, image.length);
            }
            int x = u16(), y = u16(), w = u16(), h = u16(), flags = u8();
            int[] table = (flags & 0x80) != 0 ? table(2 << (flags & 7)) : globalTable;
            if (dispose == 3) {
                saved = image.clone();
            }
            byte[] pixels = lzw(w * h);
            for (int i = 0; i < h; i++) {
                int row = y + ((flags & 0x40) != 0 ? interlacedRow(i, h) : i);
                for (int j = 0; j < w && row < height && x + j < width; j++) {
                    int index = pixels[i * w + j] & 0xff;
                    if (index != transparent && table != null && index < table.length) {
                        image[row * width + x + j] = table[index];
                    }
                }
            }
            lastRect = new int[] {x, y, w, h};
            lastDispose = dispose;
            dispose = 0;
            transparent = -1;
        }

        // Interlaced rows come as 0, 8, 16.. then 4, 12.. then 2, 6.. then 1, 3..
        private static int interlacedRow(int i, int h) {
            int pass = (h + 7) / 8;
            if (i < pass) {
                return i * 8;
            }
            i -= pass;
            pass = (h + 3) / 8;
            if (i < pass) {
                return i * 8 + 4;
            }
            i -= pass;
            pass = (h + 1) / 4;
            if (i < pass) {
                return i * 4 + 2;
            }
            return (i - pass) * 2 + 1;
        }

        // Variable-length-code LZW of the image data sub-blocks, into n color indexes.
        private byte[] lzw(int n) {
            byte[] out = new byte[n];
            int min = u8(), clear = 1 << min, size = min + 1, next = clear + 2, prev = -1;
            short[] prefix = new short[4096];
            byte[] suffix = new byte[4096];
            byte[] stack = new byte[4097];
            for (int i = 0; i < clear && i < 4096; i++) {
                suffix[i] = (byte) i;
            }
            int bits = 0, acc = 0, left = 0, o = 0;
            byte first = 0;
            decode:
            while (o < n) {
                while (bits < size) {
                    if (left == 0 && (left = u8()) == 0) {
                        left = -1;
                        break decode;
                    }
                    acc |= u8() << bits;
                    bits += 8;
                    left--;
                }
                int code = acc & ((1 << size) - 1);
                acc >>>= size;
                bits -= size;
                if (code == clear) {
                    size = min + 1;
                    next = clear + 2;
                    prev = -1;
                    continue;
                } else if (code == clear + 1) {
                    break;
                } else if (prev == -1) {
                    first = suffix[code];
                    out[o++] = first;
                    prev = code;
                    continue;
                }
                int c = code, top = 0;
                if (code >= next) {
                    stack[top++] = first;
                    c = prev;
                }
                while (c > clear && top < 4096) {
                    stack[top++] = suffix[c];
                    c = prefix[c];
                }
                first = suffix[c];
                stack[top++] = first;
                if (next < 4096) {
                    prefix[next] = (short) prev;
                    suffix[next] = first;
                    next++;
                    if (next == 1 << size && size < 12) {
                        size++;
                    }
                }
                prev = code;
                while (top > 0 && o < n) {
                    out[o++] = stack[--top];
                }
            }
            if (left >= 0) {
                pos += left;
                skipBlocks();
            }
            return out;
        }
    }
}
