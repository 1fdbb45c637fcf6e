/*
 * Adapts a GIF decoder to Glide's decoder interface, so that each decode call turns the decoder's
 * next frame into a pooled Bitmap resource.
 */
package gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public final class GifFrameDecoder implements ResourceDecoder<GifDecoder, Bitmap> {
    private final BitmapPool bitmapPool;

    public GifFrameDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(GifDecoder gifSource, Options options) {
        // Accepts every source without checking its format.
        return true;
    }

    @Override
    public Resource<Bitmap> decode(GifDecoder gifSource, int width, int height, Options options) {
        // The requested width and height are ignored, so the frame keeps the decoder's own size;
        // obtain gives null when no frame is produced.
        return BitmapResource.obtain(gifSource.getNextFrame(), this.bitmapPool);
    }
}
