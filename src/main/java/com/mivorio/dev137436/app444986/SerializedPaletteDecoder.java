/*
 * Glide decoder that reads one Java-serialized SerializablePalette from the source stream and
 * wraps its rebuilt palette in a SimpleResource.
 */
package com.mivorio.dev137436.app444986;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedPaletteDecoder implements com.bumptech.glide.load.ResourceDecoder {

    private static com.bumptech.glide.load.engine.Resource<androidx.palette.graphics.Palette> readPalette(InputStream is) throws IOException {
        try {
            // No marker byte is read here, so the stream must begin with the serialization header
            // itself.
            ObjectInputStream ois = new ObjectInputStream(is);
            SerializablePalette serializablePalette = (SerializablePalette) ois.readObject();
            return new SimpleResource<androidx.palette.graphics.Palette>(serializablePalette.palette);
        } catch (Exception ex) {
            throw new IOException("Cannot read palette", ex);
        }
    }

    @Override
    public final com.bumptech.glide.load.engine.Resource decode(Object source, int width, int height) throws IOException {
        return readPalette((InputStream) source);
    }

    @Override
    public final String getId() {
        return SerializedPaletteDecoder.class.getSimpleName();
    }
}
