/*
 * Checks that a zak made with no arguments keeps the ten most recently used drawables, under
 * Robolectric so ColorDrawable works.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZakTest {

    @Test
    public void keepsTheTenLatestDrawables() {
        zak cache = new zak();
        Drawable[] drawables = new Drawable[11];
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = new ColorDrawable(i);
            cache.put(i, drawables[i]);
        }
        // Keys 0 to 10 are each put once and none is read, so the eleventh put evicts key 0, the
        // oldest.
        assertEquals(10, cache.size());
        assertNull(cache.get(0));
        assertEquals(drawables[10], cache.get(10));
    }
}
