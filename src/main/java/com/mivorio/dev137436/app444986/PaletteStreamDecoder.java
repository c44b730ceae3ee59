/*
 * Glide decoder that turns one input stream into a palette resource by peeking at its first byte.
 * A 0 byte marks data written by PaletteEncoder: the byte is consumed and the wrapped palette
 * decoder reads the rest. Any other first byte means image data. That data is decoded to a bitmap
 * and run through palette generation with the eight PaletteTargets. The bitmap resource is
 * recycled once the palette is built.
 */
package com.mivorio.dev137436.app444986;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PaletteStreamDecoder implements com.bumptech.glide.load.ResourceDecoder{

    private final com.bumptech.glide.load.ResourceDecoder<InputStream, androidx.palette.graphics.Palette> paletteDecoder;
    private final com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

    public PaletteStreamDecoder(com.bumptech.glide.load.ResourceDecoder<InputStream, androidx.palette.graphics.Palette> paletteDecoder,
                                 com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    private com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette> decodeStream(InputStream stream, int width, int height) throws IOException {
        InputStream markStream;
        // Peeking needs mark and reset, so a stream without them is wrapped in a
        // BufferedInputStream, and every later read goes through that wrapper.
        if (stream.markSupported()) {
            markStream = stream;
        } else {
            markStream = new BufferedInputStream(stream);
        }
        if (!markStream.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }
        // A read limit of 1 is enough to unread the one peeked byte, so reset puts the stream back
        // at its start for either decoder.
        markStream.mark(1);
        // On an empty stream, read returns -1, which is also nonzero, so an empty stream takes the
        // bitmap path.
        boolean isBitmap = (markStream.read()!=0);
        markStream.reset();

        com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette> result;
        if (isBitmap) {
            com.bumptech.glide.load.engine.Resource<Bitmap> bitmapResource = bitmapDecoder.decode(markStream, width, height);
            try {
                androidx.palette.graphics.Palette palette = new androidx.palette.graphics.Palette.Builder(bitmapResource.get()).clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH).addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH).generate();
                // If the default filters rejected every color, the palette is rebuilt from the
                // same bitmap with the same eight targets but no filters, so colors the filters
                // dropped can still form swatches.
                if (palette.getSwatches().isEmpty()) {
                    final androidx.palette.graphics.Palette.Builder builder = new androidx.palette.graphics.Palette.Builder(bitmapResource.get()).clearTargets().addTarget(PaletteTargets.FIRST).addTarget(PaletteTargets.SECOND).addTarget(PaletteTargets.THIRD).addTarget(PaletteTargets.FOURTH).addTarget(PaletteTargets.FIFTH).addTarget(PaletteTargets.SIXTH).addTarget(PaletteTargets.SEVENTH).addTarget(PaletteTargets.EIGHTH);
                    builder.clearFilters();
                    palette = builder.generate();
                }
                result = new SimpleResource<androidx.palette.graphics.Palette>(palette);
            } finally {
                // This runs in finally so the bitmap is recycled even when palette generation
                // throws.
                bitmapResource.recycle();
            }
        } else {
            // Consumes the 0 marker byte that reset put back, so the palette decoder starts at its
            // own payload.
            if (markStream.read()!=0) {
                throw new IOException("Cannot read palette magic.");
            }
            result = paletteDecoder.decode(markStream, width, height);
        }
        return result;
    }

    @Override
    public final com.bumptech.glide.load.engine.Resource decode(Object source, int width, int height) throws IOException {
        return decodeStream((InputStream) source, width, height);
    }

    @Override
    public final String getId() {
        return PaletteStreamDecoder.class.getSimpleName();
    }
}
