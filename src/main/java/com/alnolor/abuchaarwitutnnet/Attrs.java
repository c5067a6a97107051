package com.alnolor.abuchaarwitutnnet;

final class Attrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
