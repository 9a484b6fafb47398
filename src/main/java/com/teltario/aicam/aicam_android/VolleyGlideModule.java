package com.teltario.aicam.aicam_android;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

public class VolleyGlideModule extends b.c.a.r.a_2 {
    @Override
    public void a(Context context, b.c.a.j glide) {
        b.a.a.l requestQueue = new b.a.a.l(new b.a.a.t.c_2(new File(context.getCacheDir(), "volley")),
                new b.a.a.t.a_2(new b.a.a.t.g_2())) {
            @Override
            public <T> b.a.a.k<T> a(b.a.a.k<T> request) {
                b.a.a.k<T> req = (b.a.a.k<T>) request;
                // Each request gets a 30000 ms timeout, no retries and a backoff multiplier of
                // 1.0.
                req.R(new b.a.a.d_2(30000, 0, 1.0F));
                super.a(req);
                return req;
            }
        };
        // The queue has to be started before Glide hands it any requests.
        requestQueue.d();
        glide.r(b.c.a.p.p.g_2.class, InputStream.class,
                new com.bumptech.glide.integration.volley.d_2.a_2(requestQueue));
    }

    @Override
    public void b(Context context, b.c.a.f_2 builder) {
        builder.b(new b.c.a.p.o.y.f_2(context));
    }

    @Override
    public boolean c() {
        return false;
    }
}
