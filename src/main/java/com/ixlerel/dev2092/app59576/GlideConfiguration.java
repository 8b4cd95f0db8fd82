/*
 * A Glide module that makes Glide prefer full-quality ARGB_8888 bitmaps when decoding and
 * registers no components of its own.
 */
package com.ixlerel.dev2092.app59576;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder glideBuilder) {
        // prefer full-quality ARGB_8888 bitmaps when decoding
        glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps the components it registers by default.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
