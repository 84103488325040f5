/*
 * Mutable width and height pair returned by ArcPiClear_GetCropImageSize.
 */
package com.arcsoft.piclear;

public class MSize {
    public int width;
    public int height;
    public MSize() { }
    public MSize(int cx, int cy) {
        width = cx;
        height = cy;
    }
}
