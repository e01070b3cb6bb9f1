package com.elrobex.wardamusic;

/** Attribute arrays that the views read by position. */
final class AppAttributes {
    static final class Styleable {
        // 0 autoMeasure, 1 heightRatio, 2 relatedViewId, 3 widthRatio: aapt keeps them in that order
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
