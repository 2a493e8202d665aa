/*
 * Runs the library's reading flows against whatever the system properties name, printing each
 * decoded structure and writing images under target. Each of the three properties (card, mrz,
 * dump) starts its own independent flow, so any combination can run in one pass, and with none set
 * nothing happens. The residence card and passport flows go through a JeidReader on an emulated
 * NFC Tag, which is why the Robolectric runner is used. The licence flow only parses a byte dump.
 */
package jp.co.obnodex.libjeid;

import android.nfc.Tag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import jp.co.obnodex.libjeid.dl.DLFiles;
import jp.co.obnodex.libjeid.ep.EPDataGroups;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.util.BitmapARGB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.card.PassportStub;
import stub.card.ResidenceCardStub;

/**
 * The library's example (see README): -Dcard=description -Dnumber=card number reads a stand-in
 * residence card, -Dmrz=number,birth,expiry the stand-in passport, -Ddump=file a driver's licence dump.
 */
@RunWith(RobolectricTestRunner.class)
public class JeidExample {

    @Test
    public void run() throws Exception {
        String card = System.getProperty("card");
        if (card != null) {
            // Without -Dnumber, the key is built from an empty string.
            readResidenceCard(ResidenceCardStub.load(new File(card)).tag(), System.getProperty("number", ""));
        }
        String mrz = System.getProperty("mrz");
        if (mrz != null) {
            // The chip always carries the same MRZ, and the three comma-separated values are only
            // the key that is tried. Other values make startBAC fail.
            readPassport(new PassportStub("L898902C3", "740812", "120415").tag(), mrz.split(","));
        }
        String dump = System.getProperty("dump");
        if (dump != null) {
            loadDriverLicense(Files.readAllBytes(Paths.get(dump)));
        }
    }

    private static void readResidenceCard(Tag tag, String number) throws Exception {
        JeidReader reader = new JeidReader(tag);
        System.out.println("card type: " + reader.detectCardType());
        ResidenceCardAP ap = reader.selectResidenceCardAP();
        // Access control has to succeed first, because every read that follows depends on it.
        ap.startAC(new RCKey(number));
        System.out.print(ap.readCommonData());
        System.out.print(ap.readCardType());
        System.out.print(ap.readAddress());
        // The permission and update status files are read only for card type 1.
        if ("1".equals(ap.readCardType().getType())) {
            System.out.print(ap.readComprehensivePermission());
            System.out.print(ap.readIndividualPermission());
            System.out.print(ap.readUpdateStatus());
        }
        RCCardEntries entries = ap.readCardEntries();
        RCPhoto photo = ap.readPhoto();
        System.out.print(ap.readSignature());
        // The signature is checked over the entries and the photo that were read above.
        System.out.println("signature verified: " + ap.verifySignature(ap.readSignature(), entries, photo));
        new File("target").mkdirs();
        // toPng already gives encoded PNG bytes, while the photo is a raw pixel array that write
        // has to encode.
        Files.write(Paths.get("target/rc-front.png"), entries.toPng());
        write(photo.getPhotoBitmapARGB(), "target/rc-photo.png");
        System.out.println("wrote target/rc-front.png and target/rc-photo.png");
    }

    private static void readPassport(Tag tag, String[] mrz) throws Exception {
        JeidReader reader = new JeidReader(tag);
        System.out.println("card type: " + reader.detectCardType());
        PassportAP ap = reader.selectPassportAP();
        // BAC must succeed before readDataGroups can read anything.
        ap.startBAC(new EPMRZ(mrz[0], mrz[1], mrz[2]));
        EPDataGroups dgs = ap.readDataGroups();
        System.out.print(dgs.getCommonData());
        System.out.print(dgs.getDataGroup1());
        // Only the size of the face JPEG is printed, not its contents.
        System.out.println("face JPEG: " + dgs.getDataGroup2().getFaceJpeg().length + " bytes");
        System.out.print(dgs.getDataGroup(14));
        System.out.println(dgs.getDataGroup15());
        System.out.print(dgs.getDocumentSecurityObject().getSecurityObject());
        System.out.println("DSC: " + dgs.getDocumentSecurityObject().getDSC().getSubjectX500Principal());
    }

    private static void loadDriverLicense(byte[] dump) throws Exception {
        // No card is needed here, because DLFiles.load parses the dump bytes directly.
        DLFiles files = DLFiles.load(dump);
        System.out.print(files.getCommonData());
        System.out.print(files.getPinSetting());
        System.out.print(files.getEntries());
        System.out.print(files.getExternalCharactors());
        System.out.print(files.getRegisteredDomicile());
        System.out.print(files.getChangedEntries());
        System.out.print(files.getChangedRegisteredDomicile());
        System.out.print(files.getSignature());
        System.out.print(files.getPhoto());
        write(files.getPhoto().getPhotoBitmapARGB(), "target/dl-photo.png");
        System.out.println("wrote target/dl-photo.png");
    }

    /**
     * Copies the packed ARGB ints into an RGB image, using one scan line of getWidth ints per row,
     * and TYPE_INT_RGB drops the alpha. The parent folder is created first because ImageIO.write
     * does not create it.
     */
    private static void write(BitmapARGB bitmap, String path) throws Exception {
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmap.getData(), 0, bitmap.getWidth());
        new File(path).getParentFile().mkdirs();
        ImageIO.write(image, "png", new File(path));
    }
}
