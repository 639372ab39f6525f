/*
 * Glide module that makes bitmap decoding prefer ARGB_8888 and adds no components of its own.
 */
package com.mivorio.dev137436.app343890;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder applyOptions) {
        applyOptions.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay in place.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
