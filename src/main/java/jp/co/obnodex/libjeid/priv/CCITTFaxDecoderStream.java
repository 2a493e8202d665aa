/*
 * Decodes CCITT fax-coded image data by building the TwelveMonkeys decoder stream through
 * reflection and wrapping it. Every read then goes through FilterInputStream to that decoder, and
 * all arguments pass to it unchanged.
 */
package jp.co.obnodex.libjeid.priv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * CCITT Group 3/4 で符号化された画像を読み出すストリーム.
 * TwelveMonkeys ImageIO の TIFF プラグインの復号器に処理を渡す.
 */
public class CCITTFaxDecoderStream extends FilterInputStream {
    private static final String DECODER =
        "com.twelvemonkeys.imageio.plugins.tiff.CCITTFaxDecoderStream";

    /**
     * @param type 2 (modified Huffman), 3 (T.4) or 4 (T.6)
     * @param fillOrder 1 (most significant bit first) or 2
     */
    public CCITTFaxDecoderStream(InputStream in, int columns, int type,
                                 int fillOrder, long options) throws IOException {
        super(open(in, columns, type, fillOrder, options));
    }

    private static InputStream open(InputStream in, int columns, int type,
                                    int fillOrder, long options) throws IOException {
        try {
            // The class is found by name at run time, so the library is needed only when this
            // stream is created; a missing class or constructor becomes an IOException.
            Constructor<?> c = Class.forName(DECODER).getDeclaredConstructor(
                InputStream.class, int.class, int.class, int.class, long.class);
            // setAccessible lets the call proceed even if the constructor is not public.
            c.setAccessible(true);
            // An exception thrown inside the decoder's constructor arrives as an
            // InvocationTargetException, a ReflectiveOperationException, and so also becomes an
            // IOException.
            return (InputStream) c.newInstance(in, columns, type, fillOrder, options);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
