package jp.co.obnodex.libjeid.util;

import jj2000.j2k.image.DataBlkInt;

/**
 * 画素を ARGB の int 配列で保持する画像.
 */
public class BitmapARGB {
    private int[] data;
    private int width;
    private int height;

    /**
     * One block is grey; three or more are red, green and blue. Values are clamped to 0..255.
     */
    public BitmapARGB(DataBlkInt[] blocks) {
        width = blocks[0].w;
        height = blocks[0].h;
        data = new int[width * height];
        for (int i = 0; i < data.length; i++) {
            int r = value(blocks[0], i);
            int g = blocks.length >= 3 ? value(blocks[1], i) : r;
            int b = blocks.length >= 3 ? value(blocks[2], i) : r;
            data[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
    }

    private static int value(DataBlkInt blk, int i) {
        int v = blk.getDataInt()[blk.offset + (i / blk.w) * blk.scanw + i % blk.w];
        return Math.max(0, Math.min(255, v));
    }

    public int[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
