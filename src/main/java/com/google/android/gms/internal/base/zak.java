/*
 * Specializes the generic superclass with Object and Drawable type arguments and passes 10 to its
 * constructor.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import o.MediaBrowserCompatApi21$SubscriptionCallbackProxy;

public final class zak extends MediaBrowserCompatApi21$SubscriptionCallbackProxy<Object, Drawable> {
    public zak() {
        super(10);
    }
}
