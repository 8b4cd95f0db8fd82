package com.ixlerel.dev2092.app59576;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode-format preference on the builder is changed here.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 glideBuilder) {
        // prefer full-quality ARGB_8888 bitmaps when decoding
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
