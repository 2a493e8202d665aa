/*
 * Replays Basic Access Control step by step: the key seed from the MRZ fields, the EXTERNAL
 * AUTHENTICATE data, the session keys taken from the chip's answer, and one protected SELECT and
 * READ BINARY together with their answers. The chip challenge, the terminal nonce and the terminal
 * key half are fixed, so every value can be predicted. The send sequence counter is shared state.
 * It goes up once for each command and once for each response, in the order they happen, so
 * reordering the calls would change every MAC.
 */
package jp.co.obnodex.libjeid;

import static jp.co.obnodex.libjeid.ApduTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import jp.co.obnodex.libjeid.util.Hex;

import org.junit.Test;

/**
 * The worked example of ICAO Doc 9303 part 11, appendix D.
 */
public class BACTest {
    private static final EPMRZ MRZ = new EPMRZ("L898902C", "690806", "940623");
    private static final String E_ICC_M_ICC = "46B9342A41396CD7386BF5803104D7CEDC122B9132139BAF2EEDC94EE178534F"
        + "2F2D235D074D7449";

    /**
     * The constructor takes the chip's challenge. rndIFD and kIFD are private and would otherwise
     * be random, so reflection overwrites them before any data is computed.
     */
    private static BAC exampleBAC() throws Exception {
        BAC bac = new BAC(MRZ, hex("4608F91988702212"));
        set(bac, "rndIFD", hex("781723860C06C226"));
        set(bac, "kIFD", hex("0B795240CB7049B01C19B33E32804F0B"));
        return bac;
    }

    /**
     * Sets a private field of BAC by name, and throws NoSuchFieldException if no field has that
     * name.
     */
    private static void set(BAC bac, String name, byte[] value) throws Exception {
        Field f = BAC.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(bac, value);
    }

    @Test
    public void derivesTheKeySeedFromTheMRZ() {
        assertEquals("239AB9CB282DAF66231DC5A4DF6BFBAE", Hex.encode(MRZ.getKseed(), ""));
    }

    @Test
    public void mutualAuthenticationAndSecureMessaging() throws Exception {
        BAC bac = exampleBAC();
        assertEquals("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2"
                     + "5F1448EEA8AD90A7", Hex.encode(bac.getExternalAuthenticateData(), ""));
        // The 40-byte answer is a 32-byte cryptogram followed by an 8-byte MAC. Accepting it
        // produces KSenc and KSmac.
        bac.setResponseData(hex(E_ICC_M_ICC));
        assertEquals("979EC13B1CBFE9DCD01AB0FED307EAE5", Hex.encode(bac.getKSenc(), ""));
        assertEquals("F1CB1F1FB5ADF208806B89DC579DC1F8", Hex.encode(bac.getKSmac(), ""));

        // SELECT EF.COM, then READ BINARY of its first four bytes
        CommandAPDU select = new ProtectedCommandAPDU(CommandAPDU.case3(0, 0xA4, 2, 0x0C, hex("011E")),
                                                      bac.getKSenc(), bac.getKSmac(), bac.incrementSSC());
        // The protected command has class 0C, an 87 object holding the encrypted file id, an 8E
        // object holding the MAC, and then a zero Le byte.
        assertEquals("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800",
                     Hex.encode(select.getBytes(), ""));
        ResponseAPDU res = new ProtectedResponseAPDU(new ResponseAPDU(hex("990290008E08FA855A5D4C50A8ED9000")),
                                                     bac.getKSenc(), bac.getKSmac(), bac.incrementSSC())
            .getUnprotectedResponseAPDU();
        assertTrue(res.isSuccess());

        CommandAPDU read = new ProtectedCommandAPDU(CommandAPDU.case2(0, 0xB0, 0, 0, 4),
                                                    bac.getKSenc(), bac.getKSmac(), bac.incrementSSC());
        // A case 2 command gains a 97 object that carries Le 04 and has no 87 object, because
        // there is no data to encrypt.
        assertEquals("0CB000000D9701048E08ED6705417E96BA5500", Hex.encode(read.getBytes(), ""));
        res = new ProtectedResponseAPDU(
            new ResponseAPDU(hex("8709019FF0EC34F9922651990290008E08AD55CC17140B2DED9000")),
            bac.getKSenc(), bac.getKSmac(), bac.incrementSSC()).getUnprotectedResponseAPDU();
        // The decrypted answer holds exactly the four bytes that were asked for.
        assertArrayEquals(hex("60145F01"), res.getData());
    }

    @Test
    public void refusesAnAlteredAnswer() throws Exception {
        byte[] answer = hex(E_ICC_M_ICC);
        for (int at : new int[] {0, 39}) { // the cryptogram, then the MAC
            byte[] altered = answer.clone();
            // Flipping one bit in either part must make setResponseData throw
            // InvalidBACKeyException. A fresh BAC is built on each pass so that no state carries
            // over.
            altered[at] ^= 1;
            try {
                exampleBAC().setResponseData(altered);
                fail("accepted a byte changed at " + at);
            } catch (InvalidBACKeyException expected) {
            }
        }
    }

    @Test
    public void paddingRoundTrip() {
        // Padding appends 80 and then zeros up to a multiple of 8. An input that is already a
        // multiple of 8 gains a whole extra block, and unpad strips the 80 and the zeros after it.
        assertEquals("0102800000000000", Hex.encode(BAC.pad(hex("0102")), ""));
        assertEquals("0102030405060708" + "8000000000000000", Hex.encode(BAC.pad(hex("0102030405060708")), ""));
        assertArrayEquals(hex("0102"), BAC.unpad(hex("0102800000000000")));
    }
}
