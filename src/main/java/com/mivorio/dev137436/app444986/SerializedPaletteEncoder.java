package com.mivorio.dev137436.app444986;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedPaletteEncoder implements com.bumptech.glide.load.f{

    private static boolean writePalette(com.bumptech.glide.load.b.l<android.support.v7.d.b> resource, OutputStream stream) {
        SerializablePalette serializablePalette = new SerializablePalette(resource.a());
        boolean success = false;
        try {
            ObjectOutputStream oos = new ObjectOutputStream(stream);
            oos.writeObject(serializablePalette);
            oos.flush();
            success = true;
        } catch (IOException ignore) {
        }
        return success;
    }

    @Override
    public final String a() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean a(Object data, OutputStream os) {
        return writePalette((com.bumptech.glide.load.b.l<android.support.v7.d.b>) data, os);
    }
}
