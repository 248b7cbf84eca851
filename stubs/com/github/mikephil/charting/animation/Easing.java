package com.github.mikephil.charting.animation;

/** Stand-in for the chart library (not served here): the easing curves of chart animations. */
public class Easing {
    public enum EasingOption {
        EaseInOutQuad;

        /** Maps the animation's elapsed share, 0 to 1, to the share drawn. */
        public float ease(float t) {
            return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
        }
    }
}
