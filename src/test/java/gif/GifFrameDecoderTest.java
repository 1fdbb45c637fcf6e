/*
 * Runs a one-pixel GIF through Glide's StandardGifDecoder and checks that GifFrameDecoder turns
 * the decoder's current frame into a bitmap of the right color. It also checks that the local
 * GifOptions.disableAnimation shares its key with Glide's option.
 */
package gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifFrameDecoderTest {

    /** A 1x1 GIF whose one pixel is red. */
    private static final byte[] RED_PIXEL = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, 0, 0, 0, 0, 0,
            0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    @Test
    public void decodesTheDecodersNextFrame() throws Exception {
        // BitmapPoolAdapter pools nothing, so every bitmap the decoder asks for is newly
        // allocated.
        BitmapPool pool = new BitmapPoolAdapter();
        StandardGifDecoder gif = new StandardGifDecoder(new GifBitmapProvider(pool));
        assertEquals(GifDecoder.STATUS_OK, gif.read(RED_PIXEL));
        // The decoder starts before its first frame; advance moves it onto frame 0, which the
        // frame decoder then renders.
        gif.advance();
        Bitmap frame = new GifFrameDecoder(pool).decode(gif, 1, 1, new Options()).get();
        assertEquals(Color.RED, frame.getPixel(0, 0));
    }

    @Test
    public void optionsShareGlidesKeys() {
        Options options = new Options().set(GifOptions.disableAnimation, true);
        // Glide's Options looks a value up by Option, and Options compare by key, so this reads
        // true only when both options use the same key string.
        assertTrue(options.get(com.bumptech.glide.load.resource.gif.GifOptions.DISABLE_ANIMATION));
    }
}
