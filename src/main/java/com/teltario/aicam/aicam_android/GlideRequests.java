/*
 * A request manager subtype that makes every builder it creates a GlideRequestBuilder and every
 * options object it is given a GlideRequestOptions. CacheGlideHelper casts to this type.
 */
package com.teltario.aicam.aicam_android;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class GlideRequests extends b.c.a.l {
    public GlideRequests(b.c.a.e_2 glide, b.c.a.q.h connectivityMonitor, b.c.a.q.m requestTracker) {
        super(glide, connectivityMonitor, requestTracker);
    }

    @Override
    protected void v(b.c.a.t.d_2 requestOptions) {
        // Any other options instance is copied into a new GlideRequestOptions through a, so the
        // superclass always receives this type.
        if (!(requestOptions instanceof GlideRequestOptions))
            requestOptions = new GlideRequestOptions().a(requestOptions);

        super.v(requestOptions);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> l(Class<ResourceType> resourceClass) {
        // Every builder created here carries this manager and the field a.
        return new GlideRequestBuilder<>(a, this, resourceClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestBuilder<Bitmap> m() {
        // The cast holds only if super.m creates its builder through l.
        return (GlideRequestBuilder<Bitmap>) super.m();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestBuilder<Drawable> n() {
        return (GlideRequestBuilder<Drawable>) super.n();
    }

    public GlideRequestBuilder<Drawable> loadObject(Object model) {
        return (GlideRequestBuilder<Drawable>)
                super.q(model);
    }
}
