/*
 * Holds an immutable width and height pair, set in the constructor and only read afterwards.
 */
package com.valnelor.catalogs.ds;

/**
 * A width and height in pixels.
 */
public class Size {
    private int mWidth;
    private int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
