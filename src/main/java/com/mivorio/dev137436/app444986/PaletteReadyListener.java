/*
 * Callback for a generated palette, given either alone or with a view and an int key.
 */
package com.mivorio.dev137436.app444986;

import android.view.View;

public interface PaletteReadyListener {
    void onPaletteReady(androidx.palette.graphics.Palette palette);
    void onPaletteReady(androidx.palette.graphics.Palette palette, View view, int key);
}
