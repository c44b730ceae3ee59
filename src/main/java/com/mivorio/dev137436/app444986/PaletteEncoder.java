/*
 * Glide encoder that stores a palette by writing a single 0 byte and then passing the rest to the
 * wrapped palette encoder. It returns false if that byte cannot be written.
 */
package com.mivorio.dev137436.app444986;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteEncoder implements com.bumptech.glide.load.ResourceEncoder{
    private final com.bumptech.glide.load.ResourceEncoder<androidx.palette.graphics.Palette> encoder;

    public PaletteEncoder(com.bumptech.glide.load.ResourceEncoder<androidx.palette.graphics.Palette> encoder) {
        this.encoder = encoder;
    }


    private boolean encodePalette(com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette> resource, OutputStream stream) {
        boolean success;
        try {
            // The leading 0 byte is what PaletteStreamDecoder peeks at to tell a stored palette
            // from image data, since any nonzero first byte sends it down the bitmap path.
            stream.write(0);
            success = encoder.encode(resource, stream);
        } catch (IOException ignore) {
            success = false;
        }
        return success;
    }

    @Override
    public final String getId() {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        return encodePalette((com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette>) data, os);
    }
}
