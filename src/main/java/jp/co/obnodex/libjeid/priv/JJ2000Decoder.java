/*
 * Decodes a JPEG 2000 codestream with the jai-imageio J2K reader and returns each band of the
 * first image as a jj2000 int block scaled to at most 8 bits per sample.
 */
package jp.co.obnodex.libjeid.priv;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.awt.image.Raster;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import jj2000.j2k.image.DataBlkInt;

/**
 * JPEG 2000 の画像を復号する (jj2000).
 */
public class JJ2000Decoder {

    /**
     * Decodes the whole image, every tile, with the level shift applied.
     *
     * @return one block per component, values 0..255
     */
    public static DataBlkInt[] decode(byte[] j2k) throws IOException {
        J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        // The stream is closed by try-with-resources and the reader is disposed in finally, on
        // failure as well.
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(j2k))) {
            reader.setInput(in);
            Raster raster = reader.readRaster(0, null);
            int w = raster.getWidth();
            int h = raster.getHeight();
            int bands = raster.getNumBands();
            DataBlkInt[] blocks = new DataBlkInt[bands];
            for (int b = 0; b < bands; b++) {
                // Samples wider than 8 bits are shifted right by the excess: 12-bit samples shift
                // by 4, so 4095 becomes 255; samples of 8 bits or fewer are left as read.
                int shift = Math.max(0, raster.getSampleModel().getSampleSize(b) - 8);
                int[] data = raster.getSamples(raster.getMinX(), raster.getMinY(), w, h, b, (int[]) null);
                for (int i = 0; i < data.length; i++) {
                    data[i] >>= shift;
                }
                // Each block starts at 0,0 with the raster's width and height, whatever the
                // raster's own origin.
                blocks[b] = new DataBlkInt(0, 0, w, h);
                blocks[b].setDataInt(data);
            }
            return blocks;
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            reader.dispose();
        }
    }
}
