/*
 * Makes a Palette Java-serializable by writing its swatches and targets by hand, because the
 * palette itself sits in a transient field. Each swatch is stored as its RGB and population, and
 * each target as a text key built from its settings. readObject maps each key back to a constant
 * through a static table, then regenerates the palette from the swatches with those targets.
 */
package com.mivorio.dev137436.app444986;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SerializablePalette implements Serializable {
    transient Palette palette;
    public SerializablePalette(Palette palette) {
        this.palette = palette;
    }
    /**
     * Filled in the static block and keyed by targetKey, so two targets with identical settings
     * would share one entry, with the later put winning.
     */
    private static final Map<String, Target> targetByKey = new HashMap<>();

    /**
     * Joins the exclusive flag and nine weight, lightness and saturation values with underscores
     * in a fixed order, giving a ten-field string such as true_ followed by the nine numbers;
     * readObject depends on that exact order.
     */
    private static String targetKey(Target target) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.isExclusive());
        builder.append("_").append(target.getPopulationWeight());
        builder.append("_").append(target.getLightnessWeight());
        builder.append("_").append(target.getMinimumLightness());
        builder.append("_").append(target.getTargetLightness());
        builder.append("_").append(target.getMaximumLightness());
        builder.append("_").append(target.getSaturationWeight());
        builder.append("_").append(target.getMinimumSaturation());
        builder.append("_").append(target.getTargetSaturation());
        builder.append("_").append(target.getMaximumSaturation());
        return builder.toString();
    }

    static {
        // Only these fourteen targets, six from Palette and eight from PaletteTargets, have
        // entries, so readObject gets null from the map for any other key.
        targetByKey.put(targetKey(Target.VIBRANT), Target.VIBRANT);
        targetByKey.put(targetKey(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
        targetByKey.put(targetKey(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
        targetByKey.put(targetKey(Target.MUTED), Target.MUTED);
        targetByKey.put(targetKey(Target.DARK_MUTED), Target.DARK_MUTED);
        targetByKey.put(targetKey(Target.LIGHT_MUTED), Target.LIGHT_MUTED);
        targetByKey.put(targetKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        targetByKey.put(targetKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        targetByKey.put(targetKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        targetByKey.put(targetKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        targetByKey.put(targetKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        targetByKey.put(targetKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        targetByKey.put(targetKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        targetByKey.put(targetKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The layout is the swatch count, then an RGB int and a population int per swatch, then
        // the target count and one UTF key per target; readObject reads in exactly this order.
        out.writeInt(palette.getSwatches().size());
        for (Palette.Swatch swatch : palette.getSwatches()) {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        out.writeInt(palette.getTargets().size());
        for (Target target : palette.getTargets()) {
            out.writeUTF(targetKey(target));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        List<Palette.Swatch> swatches = new ArrayList<>();
        // Counts down from the stored count, so a count of 0 or less reads no swatches. Java
        // evaluates arguments left to right, so the first readInt is the RGB and the second the
        // population, matching writeObject.
        for (int i = in.readInt(); i > 0; i--) {
            swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
        }
        // clearTargets drops the builder's default targets, so only the saved ones are used.
        Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
        for (int i = in.readInt(); i > 0; i--) {
            builder.addTarget(targetByKey.get(in.readUTF()));
        }
        // generate recomputes which swatch matches each target from the saved swatches, so the
        // palette is built anew rather than restored field by field.
        palette = builder.generate();
    }
}
