package com.yanzhenjie.zbar;

/**
 * Stand-in for ZBar's Image (com.yanzhenjie.zbar:zbar, whose scanner is native Android code): a
 * width x height picture, read as the format the app gives, "Y800": 8-bit grey, one byte a pixel,
 * row by row.
 */
public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
