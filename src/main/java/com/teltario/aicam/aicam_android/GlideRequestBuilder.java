/*
 * A request builder subtype that returns itself from load, apply and transition after calling the
 * superclass, so chained calls keep this type. The two placeholder methods make sure the value
 * they change is a GlideRequestOptions and then write the result back into requestOptions.
 */
package com.teltario.aicam.aicam_android;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> {
    GlideRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object o) {
        super.load(o);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions requestOptions) {
        super.apply(requestOptions);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transition(com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        super.transition(transitionOptions);
        return this;
    }

    // Applies the placeholder on top of the current request options.
    public GlideRequestBuilder<TranscodeType> placeholder(
            int resourceId) {
        // If getMutableOptions() already returns a GlideRequestOptions it is changed in place;
        // otherwise a new one is filled from requestOptions through apply, and in both cases the
        // result of placeholder(resourceId) is assigned back to requestOptions.
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions
                ? (GlideRequestOptions) getMutableOptions()
                : new GlideRequestOptions().apply(requestOptions)).placeholder(resourceId);
        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholderDrawable(
            Drawable drawable) {
        // Same steps as placeholder, with a Drawable instead of a resource id.
        requestOptions = (getMutableOptions() instanceof GlideRequestOptions
                ? (GlideRequestOptions) getMutableOptions()
                : new GlideRequestOptions().apply(requestOptions)).placeholder(drawable);
        return this;
    }
}
