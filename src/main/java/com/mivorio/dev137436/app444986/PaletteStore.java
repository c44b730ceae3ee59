package com.mivorio.dev137436.app444986;

public interface PaletteStore {
    android.support.v7.d.b getPalette(int key);
    void setPalette(int key, android.support.v7.d.b palette);
}
