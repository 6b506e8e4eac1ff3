package com.cyderel.faceswap;

/**
 * The attribute arrays that the app's own views read, from the declare-styleables in
 * res/values/attrs.xml.
 */
public final class ViewStyles {
    public static final class Styleable {
        /** Index 0 is the corner radius, a dimension. */
        public static final int[] RoundCornerFrameLayout = R.styleable.RoundCornerFrameLayout;
    }
}
