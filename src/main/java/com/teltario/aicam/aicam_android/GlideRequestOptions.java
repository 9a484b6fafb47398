/*
 * A request-options subtype of b.c.a.t.d_2 whose overrides each forward to the superclass and
 * narrow the return type to GlideRequestOptions, so a chain of calls keeps this type.
 * GlideRequests.v and GlideRequestBuilder's placeholder methods turn other option instances into
 * this type by calling a on a new instance.
 */
package com.teltario.aicam.aicam_android;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class GlideRequestOptions extends b.c.a.t.d_2 {

    @Override
    public GlideRequestOptions a(b.c.a.t.d_2 o) {
        return (GlideRequestOptions) super.a(o);
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public GlideRequestOptions clone() {
        // The cast holds only if the superclass copy keeps the runtime class.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions e(Class<?> aClass) {
        return (GlideRequestOptions) super.e(aClass);
    }

    @Override
    public GlideRequestOptions h(b.c.a.p.o.h h) {
        return (GlideRequestOptions) super.h(h);
    }

    @Override
    public GlideRequestOptions k(b.c.a.p.q.c.k k) {
        return (GlideRequestOptions) super.k(k);
    }

    @Override
    public GlideRequestOptions N() {
        // Unlike the other overrides, this one ignores super's return value and returns this, so
        // the chain always continues on this instance.
        super.N();
        return this;
    }

    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @Override
    public <T> GlideRequestOptions Z(b.c.a.p.i<T> option, T t) {
        return (GlideRequestOptions) super.Z(option, t);
    }

    @Override
    public <T> GlideRequestOptions T(Class<T> aClass, b.c.a.p.m<T> iMassMediaTransformation) {
        return (GlideRequestOptions) super.T(aClass, iMassMediaTransformation);
    }

    @Override
    public GlideRequestOptions R(b.c.a.p.m<Bitmap> iMassMediaTransformation) {
        return (GlideRequestOptions) super.R(iMassMediaTransformation);
    }

    @Override
    public GlideRequestOptions U(int i, int i1) {
        return (GlideRequestOptions) super.U(i, i1);
    }

    @Override
    public GlideRequestOptions V(int i) {
        return (GlideRequestOptions) super.V(i);
    }

    @Override
    public GlideRequestOptions W(Drawable drawable) {
        return (GlideRequestOptions) super.W(drawable);
    }

    @Override
    public GlideRequestOptions X(b.c.a.i iNativeMediaThumbnailSize) {
        return (GlideRequestOptions) super.X(iNativeMediaThumbnailSize);
    }

    @Override
    public GlideRequestOptions a0(b.c.a.p.h iDEncoder) {
        return (GlideRequestOptions) super.a0(iDEncoder);
    }

    @Override
    public GlideRequestOptions c0(float v) {
        return (GlideRequestOptions) super.c0(v);
    }

    @Override
    public GlideRequestOptions d0(boolean b) {
        return (GlideRequestOptions) super.d0(b);
    }

    @Override
    public GlideRequestOptions e0(b.c.a.p.m<Bitmap> iMassMediaTransformation) {
        return (GlideRequestOptions) super.e0(iMassMediaTransformation);
    }
}
