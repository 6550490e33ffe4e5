/*
 * Sets Glide to decode images as ARGB_8888 bitmaps by preference, trading more memory for full
 * colour and alpha, and registers no extra components.
 */
package com.weltatec.blackpinksongallnew;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder){
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}
