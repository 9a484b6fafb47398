/*
 * What Glide's annotation processor generates for the app's VolleyGlideModule (the processor does
 * not run in this build): Glide finds this class by name, takes its options and components from
 * VolleyGlideModule, and builds its request managers as GlideRequests (CacheGlideHelper casts to it).
 */
package com.bumptech.glide;

import android.content.Context;

import com.teltario.aicam.aicam_android.VolleyGlideModule;

import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final VolleyGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new VolleyGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
