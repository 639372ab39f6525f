package com.mivorio.dev137436.app343890;

public final class StyleResources {
    private StyleResources() {
    }

    public static final class StyleableIds {
        private StyleableIds() {
        }

        /**
         * The scrim drawable read by all three ScrimInsets layouts, at index 0.
         */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.scrimInsetForeground };
    }
}
