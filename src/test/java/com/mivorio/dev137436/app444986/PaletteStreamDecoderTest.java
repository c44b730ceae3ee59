/*
 * Round-trips a palette. A PNG is decoded by PaletteStreamDecoder and delivered through
 * PaletteTarget to a listener. PaletteEncoder then writes that palette to bytes, and the same
 * decoder reads those bytes back. The decoded palette must match the first in swatches, targets
 * and the swatch chosen for each target, so one decoder accepts both image data and encoded
 * palettes.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PaletteStreamDecoderTest {
    @Test
    public void imageStreamGivesPaletteToListenerAndEncodedPaletteDecodesToSameSwatches() throws Exception {
        int[] stripes = {0xFF1E88E5, 0xFF8E1B1B, 0xFFF5E6CC, 0xFF607D8B};
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Pixel i sits at column i % 40 and row i / 40, and its colour is stripe i % 40 / 10. For
        // example, i = 85 is column 5, row 2, stripe 0, which gives four vertical bands ten pixels
        // wide.
        for (int i = 0; i < 40 * 40; i++) bitmap.setPixel(i % 40, i / 40, stripes[i % 40 / 10]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG at quality 100 is lossless, so the four stripe colours reach the decoder unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // One inner decoder handles encoded palettes and the other turns image bytes into a
        // bitmap; BitmapPoolAdapter supplies the bitmap pool.
        PaletteStreamDecoder decoder = new PaletteStreamDecoder(new SerializedPaletteDecoder(),
                new StreamBitmapDecoder(new BitmapPoolAdapter()));
        Palette[] ready = new Palette[1];
        new PaletteTarget(new PaletteReadyListener() {
            // Only the one-argument callback is expected; the view and key overload is left empty.
            @Override public void onPaletteReady(Palette palette) { ready[0] = palette; }
            @Override public void onPaletteReady(Palette palette, View view, int key) { }
        }).onResourceReady(decoder.decode(new ByteArrayInputStream(png.toByteArray()), 40, 40).get(), null);
        Palette palette = ready[0];
        assertFalse(palette.getSwatches().isEmpty());
        // The palette produced from the image must carry eight targets.
        assertEquals(8, palette.getTargets().size());

        ByteArrayOutputStream cached = new ByteArrayOutputStream();
        assertTrue(new PaletteEncoder(new SerializedPaletteEncoder()).encode(new SimpleResource<>(palette), cached));
        // The encoder's bytes go through the same decode call as the PNG did, and the result is
        // cast straight to Palette.
        Palette decoded = (Palette) decoder.decode(new ByteArrayInputStream(cached.toByteArray()), 40, 40).get();
        assertEquals(palette.getSwatches(), decoded.getSwatches());
        assertEquals(palette.getTargets(), decoded.getTargets());
        for (Target target : palette.getTargets()) {
            assertEquals(palette.getSwatchForTarget(target), decoded.getSwatchForTarget(target));
        }
    }
}
