/*
 * Configures Glide to prefer decoding images as full-color ARGB_8888 bitmaps, and adds no extra
 * components.
 */
package com.alnolor.abuchaarwitutnnet;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so this module adds no model loaders or other components to Glide.
     */
    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
