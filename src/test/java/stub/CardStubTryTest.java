package stub;

import static org.junit.Assert.*;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Parcel;
import java.io.*;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;
import javax.imageio.ImageReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stub.card.CardTag;
import stub.card.ResidenceCardStub;
import jp.co.obnodex.libjeid.*;
import jp.co.obnodex.libjeid.rc.*;

@RunWith(RobolectricTestRunner.class)
public class CardStubTryTest {
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02X", x)); return s.toString(); }
    static byte[] unhex(String s) { byte[] b = new byte[s.length()/2]; for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2*i, 2*i+2), 16); return b; }

    @Test public void isoDep() throws Exception {
        ResidenceCardStub card = ResidenceCardStub.load(new File("stubs/residence-card/card.properties"));
        Tag tag = card.tag();
        Intent in = new Intent().putExtra("android.nfc.extra.TAG", tag);
        Tag back = (Tag) in.getParcelableExtra("android.nfc.extra.TAG");
        assertSame(tag, back);
        Parcel p = Parcel.obtain(); tag.writeToParcel(p, 0); p.setDataPosition(0);
        Tag copy = Tag.CREATOR.createFromParcel(p);
        System.out.println("parcel copy: " + copy + " service " + copy.getTagService());
        IsoDep d = IsoDep.get(copy);
        d.connect();
        assertTrue(d.isConnected());
        assertTrue(d.isExtendedLengthApduSupported());
        System.out.println("max " + d.getMaxTransceiveLength());
        assertEquals("9000", hex(d.transceive(unhex("00A4000C023F00"))));
        assertEquals("9000", hex(d.transceive(unhex("00A4020C02000A"))));
        assertEquals("C101319000", hex(d.transceive(unhex("00B0000003"))));
        assertEquals("6A82", hex(d.transceive(unhex("00A4040C07A0000002471001"))));
        assertEquals("C101319000", hex(d.transceive(unhex("00B00000000003"))));
        assertEquals("C19000", hex(d.transceive(unhex("00B0000001"))));
        assertEquals("6D00", hex(d.transceive(unhex("00CA0000"))));
        assertEquals("6E00", hex(d.transceive(unhex("80B0000003"))));
        assertEquals("9000", hex(d.transceive(unhex("00A4040C10D392F0004F0200000000000000000000"))));
        assertEquals("9000", hex(d.transceive(unhex("00A4020C020005"))));
        assertEquals("6982", hex(d.transceive(unhex("00B0000003"))));
        assertEquals("6982", hex(d.transceive(unhex("08B000000000049602000A0000"))));
        assertEquals("6982", hex(d.transceive(unhex("082000861386110100000000000000000000000000000000"))));
        assertEquals(10, d.transceive(unhex("0084000008")).length);
        d.close();
    }

    @Test public void library() throws Exception {
        ResidenceCardStub card = ResidenceCardStub.load(new File("stubs/residence-card/card.properties"));
        JeidReader r = new JeidReader(card.tag());
        System.out.println("type " + r.detectCardType());
        ResidenceCardAP ap = r.selectResidenceCardAP();
        ap.startAC(new RCKey("AB12345678CD"));
        RCFiles f = ap.readFiles();
        System.out.println(ap.readCommonData() + "" + ap.readCardType() + ap.readAddress() + ap.readComprehensivePermission().getPermission());
        RCCardEntries e = ap.readCardEntries();
        RCPhoto ph = ap.readPhoto();
        RCSignature sig = ap.readSignature();
        System.out.println("verify " + ap.verifySignature(sig, e, ph) + " argb " + ph.getPhotoBitmapARGB().getWidth() + " files " + f);
        byte[] png = e.toPng();
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(png));
        System.out.println("png " + im.getWidth() + "x" + im.getHeight() + " corner " + Integer.toHexString(im.getRGB(1,1)) + " border " + Integer.toHexString(im.getRGB(8,150)) + " center " + Integer.toHexString(im.getRGB(240,150)));
        assertEquals(0xff000000, im.getRGB(30, 30)); assertEquals(0xffffffff, im.getRGB(30, 50));
        ImageIO.write(im, "png", new File("/tmp/gen/entries-out.png"));
        BufferedImage t = ImageIO.read(new ByteArrayInputStream(e.getTiff()));
        System.out.println("tiff " + e.getTiff().length + " " + t.getWidth() + "x" + t.getHeight() + " center " + Integer.toHexString(t.getRGB(240,150)));
        ImageReader jr = new J2KImageReaderSpi().createReaderInstance();
        jr.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(ph.getPhoto())));
        BufferedImage j = jr.read(0);
        ImageIO.write(j, "png", new File("/tmp/gen/photo-out.png"));
        System.out.println("j2k " + ph.getPhoto().length + " " + j.getWidth() + "x" + j.getHeight());
        card.alter("entries");
        System.out.println("altered entries verify " + ap.verifySignature(ap.readSignature(), ap.readCardEntries(), ap.readPhoto()));
        ResidenceCardStub c2 = ResidenceCardStub.load(new File("stubs/residence-card/card.properties"));
        c2.alter("photo");
        ResidenceCardAP ap2 = new JeidReader(c2.tag()).selectResidenceCardAP();
        ap2.startAC(new RCKey("AB12345678CD"));
        System.out.println("altered photo verify " + ap2.verifySignature(ap2.readSignature(), ap2.readCardEntries(), ap2.readPhoto()));
        ResidenceCardAP ap3 = new JeidReader(c2.tag()).selectResidenceCardAP();
        ap3.startBAC(new RCKey("AB12345678CD"));
        try { ap3.verifySM(new RCKey("AB12345678CE")); fail(); } catch (Exception x) { System.out.println("verify wrong: " + x); }
        try { ap3.readAddress(); fail(); } catch (Exception x) { System.out.println("read w/o verify: " + x); }
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("rc");
        for (String n : new String[] {"face.png", "photo.png"}) java.nio.file.Files.copy(new File("stubs/residence-card/" + n).toPath(), dir.resolve(n));
        java.nio.file.Files.writeString(dir.resolve("c.properties"), "number=zz98765432yy\ncardType=2\nface=face.png\nphoto=photo.png\naddress.text=x\n");
        ResidenceCardStub c3 = ResidenceCardStub.load(dir.resolve("c.properties").toFile());
        ResidenceCardAP ap4 = new JeidReader(c3.tag()).selectResidenceCardAP();
        ap4.startAC(new RCKey("ZZ98765432YY"));
        ap4.readFiles();
        System.out.println("type2 " + ap4.readCardType().getType() + " " + ap4.readAddress().getAddress());
        try { ap4.readUpdateStatus(); fail(); } catch (Exception x) { System.out.println("type2 0004: " + x); }
        try { new JeidReader(c2.tag()).selectResidenceCardAP().startAC(new RCKey("AB12345678CX")); fail(); }
        catch (Exception x) { System.out.println("wrong number: " + x); }
    }
}
