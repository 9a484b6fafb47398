/*
 * Returns the GlideRequests for a fragment by casting what Glide.with returns.
 */
package com.teltario.aicam.aicam_android;

import android.support.v4.app.Fragment;

public final class CacheGlideHelper {

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) com.bumptech.glide.Glide.with(fragment);
    }
}
