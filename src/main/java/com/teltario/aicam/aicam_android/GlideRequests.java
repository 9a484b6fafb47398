/*
 * A request manager subtype that makes every builder it creates a GlideRequestBuilder and every
 * options object it is given a GlideRequestOptions. CacheGlideHelper casts to this type.
 */
package com.teltario.aicam.aicam_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class GlideRequests extends com.bumptech.glide.RequestManager {
    public GlideRequests(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Any other options instance is copied into a new GlideRequestOptions through apply, so
        // the superclass always receives this type.
        if (!(requestOptions instanceof GlideRequestOptions))
            requestOptions = new GlideRequestOptions().apply(requestOptions);

        super.setRequestOptions(requestOptions);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every builder created here carries this manager, its glide and its context.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only if super.asBitmap creates its builder through as.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    public GlideRequestBuilder<Drawable> loadObject(Object model) {
        return (GlideRequestBuilder<Drawable>)
                super.load(model);
    }
}
