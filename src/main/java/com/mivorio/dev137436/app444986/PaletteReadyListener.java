package com.mivorio.dev137436.app444986;

import android.view.View;

public interface PaletteReadyListener {
    void onPaletteReady(android.support.v7.d.b palette);
    void onPaletteReady(android.support.v7.d.b palette, View view, int key);
}
