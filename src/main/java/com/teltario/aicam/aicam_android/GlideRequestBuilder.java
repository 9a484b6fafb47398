/*
 * A request builder subtype that returns itself from l, a and o after calling the superclass, so
 * chained calls keep this type. The two placeholder methods make sure the value they change is a
 * GlideRequestOptions and then write the result back into f.
 */
package com.teltario.aicam.aicam_android;

import android.graphics.drawable.Drawable;

public final class GlideRequestBuilder<TranscodeType> extends b.c.a.k<TranscodeType> {
    GlideRequestBuilder(b.c.a.e_2 glide, b.c.a.l requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> l(Object o) {
        super.l(o);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(b.c.a.t.d_2 requestOptions) {
        super.a(requestOptions);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> o(b.c.a.m<?, ? super TranscodeType> transitionOptions) {
        super.o(transitionOptions);
        return this;
    }

    // Applies the placeholder on top of the current request options.
    public GlideRequestBuilder<TranscodeType> placeholder(
            int resourceId) {
        // If f() already returns a GlideRequestOptions it is changed in place; otherwise a new one
        // is filled from f through a, and in both cases the result of V(resourceId) is assigned
        // back to f.
        f = (f() instanceof GlideRequestOptions
                ? (GlideRequestOptions) f()
                : new GlideRequestOptions().a(f)).V(resourceId);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholderDrawable(
            Drawable drawable) {
        // Same steps as placeholder, using W with a Drawable instead of V with a resource id.
        f = (f() instanceof GlideRequestOptions
                ? (GlideRequestOptions) f()
                : new GlideRequestOptions().a(f)).W(drawable);
        return this;
    }
}
