/*
 * Glide encoder that writes a palette to the stream as a Java-serialized SerializablePalette, the
 * form SerializedPaletteDecoder reads back. It returns true only if writing and flushing finish
 * without an IOException.
 */
package com.mivorio.dev137436.app444986;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedPaletteEncoder implements com.bumptech.glide.load.ResourceEncoder{

    private static boolean writePalette(com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette> resource, OutputStream stream) {
        SerializablePalette serializablePalette = new SerializablePalette(resource.get());
        // Stays false when constructing, writing or flushing the object stream throws an
        // IOException.
        boolean success = false;
        try {
            ObjectOutputStream oos = new ObjectOutputStream(stream);
            oos.writeObject(serializablePalette);
            // Pushes buffered object-stream bytes into the target stream; the stream is not closed
            // here.
            oos.flush();
            success = true;
        } catch (IOException ignore) {
        }
        return success;
    }

    @Override
    public final String getId() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        return writePalette((com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette>) data, os);
    }
}
