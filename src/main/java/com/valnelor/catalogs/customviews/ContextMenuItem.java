/*
 * Holds one icon and its label for an entry of the share popup; both values are set once in the
 * constructor and only read afterwards.
 */
package com.valnelor.catalogs.customviews;

import android.graphics.drawable.Drawable;

/**
 * One icon and text entry of the share popup.
 */
public class ContextMenuItem {
    private Drawable mDrawable;
    private String mText;

    public ContextMenuItem(Drawable drawable, String text) {
        mDrawable = drawable;
        mText = text;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getText() {
        return mText;
    }
}
