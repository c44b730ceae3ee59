/*
 * Defines eight androidx Palette targets through one helper that sets every builder field in a
 * fixed argument order. The first six form a grid of two saturation bands (0.35–1 and 0–0.4)
 * crossed with three lightness bands (0.55–1, 0.3–0.7, 0–0.45), all exclusive, so a swatch chosen
 * for one of them is not reused by a later target.
 */
package com.mivorio.dev137436.app444986;

import androidx.palette.graphics.Target;

/**
 * The app's own palette targets. Their weights add up to 1 exactly, so the palette's
 * weight normalisation leaves them, and SerializablePalette's keys for them, unchanged.
 */
final class PaletteTargets {
    static final Target FIRST = target(0.35f, 1f, 1f, 0.55f, 0.74f, 1f, 0.25f, 0.5f, 0.25f, true);
    static final Target SECOND = target(0.35f, 1f, 1f, 0.3f, 0.5f, 0.7f, 0.25f, 0.5f, 0.25f, true);
    static final Target THIRD = target(0.35f, 1f, 1f, 0f, 0.26f, 0.45f, 0.25f, 0.5f, 0.25f, true);
    static final Target FOURTH = target(0f, 0.3f, 0.4f, 0.55f, 0.74f, 1f, 0.25f, 0.5f, 0.25f, true);
    static final Target FIFTH = target(0f, 0.3f, 0.4f, 0.3f, 0.5f, 0.7f, 0.25f, 0.5f, 0.25f, true);
    static final Target SIXTH = target(0f, 0.3f, 0.4f, 0f, 0.26f, 0.45f, 0.25f, 0.5f, 0.25f, true);
    /**
     * Accepts any saturation and lightness and scores swatches by population alone; not exclusive,
     * so it may repeat a swatch already chosen.
     */
    static final Target SEVENTH = target(0f, 0.5f, 1f, 0f, 0.5f, 1f, 0f, 0f, 1f, false);
    /**
     * Looks for very light (0.8–1), nearly unsaturated (0–0.25) colours, weighting closeness in
     * lightness most.
     */
    static final Target EIGHTH = target(0f, 0.1f, 0.25f, 0.8f, 0.9f, 1f, 0.125f, 0.75f, 0.125f, false);

    /**
     * Arguments run minimum, target and maximum for saturation, then the same for lightness, then
     * the three weights and the exclusive flag.
     */
    private static Target target(float minSat, float sat, float maxSat, float minLight, float light, float maxLight,
                                 float satWeight, float lightWeight, float populationWeight, boolean exclusive) {
        return new Target.Builder()
                .setMinimumSaturation(minSat).setTargetSaturation(sat).setMaximumSaturation(maxSat)
                .setMinimumLightness(minLight).setTargetLightness(light).setMaximumLightness(maxLight)
                .setSaturationWeight(satWeight).setLightnessWeight(lightWeight).setPopulationWeight(populationWeight)
                .setExclusive(exclusive).build();
    }
}
