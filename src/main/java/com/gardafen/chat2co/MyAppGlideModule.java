package com.gardafen.chat2co;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds no overrides, so Glide runs with its default configuration.
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {
}
