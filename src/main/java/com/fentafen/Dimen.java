/*
 * Caches screen density once through init and turns dp into rounded pixels; before init, dp
 * returns the value unchanged.
 */
package com.fentafen;

import android.content.Context;

class Dimen {
    private static float density = -1f;

    static void init(Context ctx) {
        if (density < 0) density = ctx.getResources().getDisplayMetrics().density;
    }

    static int dp(float value) {
        if (density < 0) return (int) value;
        return (int) (value * density + 0.5f);
    }
}
