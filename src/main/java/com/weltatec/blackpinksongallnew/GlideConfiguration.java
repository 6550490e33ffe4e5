package com.weltatec.blackpinksongallnew;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void a(GlideBuilder builder){
        // Decode images in full 32-bit colour rather than a smaller format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
