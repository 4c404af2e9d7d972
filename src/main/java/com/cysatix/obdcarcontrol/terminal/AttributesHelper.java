/*
 * Looks up one theme attribute from the given Context as a color or a pixel size. Each call builds
 * a one-entry TypedArray, reads index 0 with -1 as the fallback, and recycles the array before
 * returning.
 */
package com.cysatix.obdcarcontrol.terminal;

import android.content.Context;
import android.content.res.TypedArray;

public abstract class AttributesHelper {
    public static int getAttributeSetColor(Context context, int att) {
        TypedArray ta = context.obtainStyledAttributes(new int[] {att});
        int attrValue = ta.getColor(0, - 1);
        ta.recycle();
        return attrValue;
    }

    public static int getDimensionPixelSize(Context context, int att) {
        TypedArray ta = context.obtainStyledAttributes(new int[] {att});
        int attrValue = ta.getDimensionPixelSize(0, - 1);
        ta.recycle();
        return attrValue;
    }

}
