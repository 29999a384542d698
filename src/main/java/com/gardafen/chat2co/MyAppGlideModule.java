package com.gardafen.chat2co;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds no overrides, so Glide runs with its default configuration.
 */
public class MyAppGlideModule extends AppGlideModule {
}
