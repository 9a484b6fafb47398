/*
 * Routes Glide's URL image loads through a Volley request queue whose disk cache lives in a
 * "volley" folder under the app cache directory, and puts Glide's own disk cache in internal cache
 * storage. Manifest parsing is turned off, so Glide does not look for modules declared in the
 * manifest.
 */
package com.teltario.aicam.aicam_android;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

public class VolleyGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry registry) {
        // The queue subclass gives every added request a 30-second timeout with no retries and a
        // backoff multiplier of 1.0, replacing the request's own policy.
        com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(new com.android.volley.toolbox.DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack())) {
            @Override
            public <T> com.android.volley.Request<T> add(com.android.volley.Request<T> request) {
                com.android.volley.Request<T> req = (com.android.volley.Request<T>) request;
                req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1.0F));
                super.add(req);
                return req;
            }
        };
        // Started here so its dispatchers process requests from Glide; the factory then replaces
        // Glide's default GlideUrl-to-InputStream loader.
        requestQueue.start();
        registry.replace(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class,
                new com.bumptech.glide.integration.volley.VolleyUrlLoader.Factory(requestQueue));
    }

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
