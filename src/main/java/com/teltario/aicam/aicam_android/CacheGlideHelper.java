/*
 * Returns the GlideRequests for a fragment by casting what b.c.a.e_2.r returns.
 */
package com.teltario.aicam.aicam_android;

import android.support.v4.app.Fragment;

public final class CacheGlideHelper {

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) b.c.a.e_2.r(fragment);
    }
}
