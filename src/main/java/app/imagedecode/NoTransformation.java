/*
 * Stateless singleton transformation that returns each resource unchanged and adds nothing to the
 * disk cache key, so applying it leaves both the result and its cache identity as they were.
 */
package app.imagedecode;

import android.content.Context;

import engine.Resource;

import java.security.MessageDigest;

import load.ResourceTransformation;

/**
 * A {@link ResourceTransformation} that performs no transformation.
 */
public final class NoTransformation implements ResourceTransformation {
    private static final ResourceTransformation instance = new NoTransformation();

    private NoTransformation() {}

    public static NoTransformation getInstance() {
        return (NoTransformation) NoTransformation.instance;
    }

    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }
}
