package com.mivorio.dev137436.app343890;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 applyOptions) {
        // ARGB_8888 keeps an alpha channel at four bytes per pixel.
        applyOptions.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
