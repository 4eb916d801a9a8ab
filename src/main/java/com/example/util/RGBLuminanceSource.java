package com.example.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

/**
 * 由图片文件生成的 ZXing 亮度数据源
 */
public class RGBLuminanceSource extends LuminanceSource {

    private final byte[] luminances;

    public RGBLuminanceSource(String strImgPath) {
        this(BitmapFactory.decodeFile(strImgPath));
    }

    private RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());

        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();
        int[] pixels = new int[nWidth * nHeight];
        bitmap.getPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);

        luminances = new byte[nWidth * nHeight];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            luminances[i] = (byte) ((r + 2 * g + b) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int nWidth = getWidth();
        if (row == null || row.length < nWidth) {
            row = new byte[nWidth];
        }
        System.arraycopy(luminances, y * nWidth, row, 0, nWidth);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return luminances;
    }
}
