/*
 * Keyed storage for palettes: gets and sets a palette under an int key.
 */
package com.mivorio.dev137436.app444986;

public interface PaletteStore {
    androidx.palette.graphics.Palette getPalette(int key);
    void setPalette(int key, androidx.palette.graphics.Palette palette);
}
