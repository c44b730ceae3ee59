package com.mivorio.dev137436.app444986;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class SerializablePalette implements Serializable {
    android.support.v7.d.b palette;
    public SerializablePalette(android.support.v7.d.b palette) {
        this.palette = palette;
    }
    private static final Map<String, android.support.v7.d.c> swatchByKey = new HashMap<>();

    private static String swatchKey(android.support.v7.d.c swatch) {
        StringBuilder builder = new StringBuilder();
        builder.append(swatch.j);
        builder.append("_").append(swatch.i[2]);
        builder.append("_").append(swatch.i[1]);
        builder.append("_").append(swatch.h[0]);
        builder.append("_").append(swatch.h[1]);
        builder.append("_").append(swatch.h[2]);
        builder.append("_").append(swatch.i[0]);
        builder.append("_").append(swatch.g[0]);
        builder.append("_").append(swatch.g[1]);
        builder.append("_").append(swatch.g[2]);
        return builder.toString();
    }

    static {
        swatchByKey.put(swatchKey(android.support.v7.d.c.b), android.support.v7.d.c.b);
        swatchByKey.put(swatchKey(android.support.v7.d.c.a), android.support.v7.d.c.a);
        swatchByKey.put(swatchKey(android.support.v7.d.c.c), android.support.v7.d.c.c);
        swatchByKey.put(swatchKey(android.support.v7.d.c.e), android.support.v7.d.c.e);
        swatchByKey.put(swatchKey(android.support.v7.d.c.f), android.support.v7.d.c.f);
        swatchByKey.put(swatchKey(android.support.v7.d.c.d), android.support.v7.d.c.d);
        swatchByKey.put(swatchKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        swatchByKey.put(swatchKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        swatchByKey.put(swatchKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        swatchByKey.put(swatchKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        swatchByKey.put(swatchKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        swatchByKey.put(swatchKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        swatchByKey.put(swatchKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        swatchByKey.put(swatchKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }
}
