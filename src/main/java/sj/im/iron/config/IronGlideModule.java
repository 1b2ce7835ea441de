/*
 * App-wide Glide configuration: it keeps every default and only turns off scanning the manifest
 * for older-style modules, which also skips that scan at startup.
 */
package sj.im.iron.config;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp in this package from this module.
 */
@GlideModule
public final class IronGlideModule extends AppGlideModule {

    /**
     * No Glide 3 style modules are declared in any manifest.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
