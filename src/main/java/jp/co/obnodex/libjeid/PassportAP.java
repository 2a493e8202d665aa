/*
 * Reads a passport chip's files through a connected JeidReader. startBAC stores the MRZ key
 * material and runs BAC, which sets a BAC session on the reader and turns SM on. Each later read
 * selects an elementary file by its hex file ID, reads the header to learn the length, then reads
 * the file. readDataGroups parses the common file, reads each data group its tag list names plus
 * the security object, and returns typed objects, while readFiles collects the same files as raw
 * bytes keyed by reader path, then adds a read date and SHA-256 digest. All reads and the
 * internal-authentication helper go through a retry loop that reruns BAC with the stored mrz when
 * the card answers 6985 or 69FC; the passive and active authentication methods end by throwing
 * UnsupportedOperationException.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.util.Date;

import jp.co.obnodex.libjeid.ep.EPCommonData;
import jp.co.obnodex.libjeid.ep.EPDataGroup1;
import jp.co.obnodex.libjeid.ep.EPDataGroup10;
import jp.co.obnodex.libjeid.ep.EPDataGroup11;
import jp.co.obnodex.libjeid.ep.EPDataGroup12;
import jp.co.obnodex.libjeid.ep.EPDataGroup13;
import jp.co.obnodex.libjeid.ep.EPDataGroup14;
import jp.co.obnodex.libjeid.ep.EPDataGroup15;
import jp.co.obnodex.libjeid.ep.EPDataGroup2;
import jp.co.obnodex.libjeid.ep.EPDataGroup3;
import jp.co.obnodex.libjeid.ep.EPDataGroup4;
import jp.co.obnodex.libjeid.ep.EPDataGroup5;
import jp.co.obnodex.libjeid.ep.EPDataGroup6;
import jp.co.obnodex.libjeid.ep.EPDataGroup7;
import jp.co.obnodex.libjeid.ep.EPDataGroup8;
import jp.co.obnodex.libjeid.ep.EPDataGroup9;
import jp.co.obnodex.libjeid.ep.EPDataGroups;
import jp.co.obnodex.libjeid.ep.EPDocumentSecurityObject;
import jp.co.obnodex.libjeid.ep.EPFiles;

/**
 * JeidReaderを使い、旅券アプリの各DataGroupを読み取ります.
 */
public class PassportAP {
    /**
     * Total tries per retried call, counting the first, so one call reruns BAC at most four times
     * before giving up.
     */
    private static final int MAX_ATTEMPTS_COUNT = 5;
    /**
     * Key material from the last startBAC call; executeBAC reads it on every run, including reruns
     * inside the retry loops, so retries reuse the same key material.
     */
    private EPMRZ mrz;
    /**
     * Shared connection whose BAC and SM settings executeBAC changes between reads.
     */
    private JeidReader reader;

    /**
     * コンストラクタ.
     *
     * @param reader
     *            接続済みのJeidReader
     */
    public PassportAP(JeidReader reader) {
        this.reader = reader;
    }

    /**
     * BACを実行し、セキュアメッセージングを開始します.
     *
     * @param mrz
     *            BAC鍵材料
     */
    public void startBAC(EPMRZ mrz) throws InvalidBACKeyException, IOException {
        // Stored before the first run so that retries triggered later by 6985 or 69FC can rerun
        // BAC with the same key material.
        this.mrz = mrz;
        executeBAC();
    }

    /**
     * One full BAC exchange: GET CHALLENGE for the card's random, key derivation in BAC, EXTERNAL
     * AUTHENTICATE, then the card's reply handed to setResponseData. BAC and SM are set on the
     * reader only after all of these return, so a failure part way leaves the reader with BAC
     * cleared.
     */
    private void executeBAC() throws InvalidBACKeyException, IOException {
        // The first step matters on reruns from the retry loops, where a previous session is still
        // set on the reader.
        try {
            /* 一旦BACを解除してSMをオフにする */
            reader.setBAC(null);
            /* 乱数の取得。EXTERNAL AUTHENTICATEには8byteのEID乱数が必要 */
            byte[] rndIcc = reader.getChallenge(8);

            /* 認証とメッセージ交換に使う鍵を導出 */
            BAC bac = new BAC(mrz, rndIcc);

            /* EXTERNAL AUTHENTICATEを実行 */
            byte[] authenticationInput = bac.getExternalAuthenticateData();
            byte[] authenticationOutput = reader.externalAuthenticate(
                authenticationInput, 40);
            // reader.setBAC below is reached only if this returns without throwing.
            bac.setResponseData(authenticationOutput);

            /* 認証に成功したらBACを設定しSMを有効にする */
            reader.setBAC(bac);
            reader.setSM(true);
        } catch (InvalidBACKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Passportから読み取った各DGを EPDataGroups にセットして返します.
     */
    public EPDataGroups readDataGroups() throws IOException {
        // The common data is read first because its tag list decides which data groups are read.
        EPDataGroups dgs = new EPDataGroups();

        EPCommonData dataGroup = readCommonData();
        dgs.setDataGroup(dataGroup);
        // Each tag byte selects one readDataGroupN call; tags outside the fifteen cases are
        // ignored, an empty list reads only the common data and the security object, and a
        // repeated tag reads that group again. Any APDU error, 6982 included, propagates here,
        // unlike readFiles.
        byte[] tagList = dataGroup.getTagList();
        for (int i = 0; i < tagList.length; i++) {
            switch (tagList[i]) {
            case 0x61:
                dgs.setDataGroup(readDataGroup1());
                break;
            case 0x75:
                dgs.setDataGroup(readDataGroup2());
                break;
            case 0x63:
                dgs.setDataGroup(readDataGroup3());
                break;
            case 0x76:
                dgs.setDataGroup(readDataGroup4());
                break;
            case 0x65:
                dgs.setDataGroup(readDataGroup5());
                break;
            case 0x66:
                dgs.setDataGroup(readDataGroup6());
                break;
            case 0x67:
                dgs.setDataGroup(readDataGroup7());
                break;
            case 0x68:
                dgs.setDataGroup(readDataGroup8());
                break;
            case 0x69:
                dgs.setDataGroup(readDataGroup9());
                break;
            case 0x6a:
                dgs.setDataGroup(readDataGroup10());
                break;
            case 0x6b:
                dgs.setDataGroup(readDataGroup11());
                break;
            case 0x6c:
                dgs.setDataGroup(readDataGroup12());
                break;
            case 0x6d:
                dgs.setDataGroup(readDataGroup13());
                break;
            case 0x6e:
                dgs.setDataGroup(readDataGroup14());
                break;
            case 0x6f:
                dgs.setDataGroup(readDataGroup15());
                break;
            default:
                break;
            }
        }
        // The security object is read last and whatever the tag list says.
        dgs.setDataGroup(readDocumentSecurityObject());
        return dgs;
    }

    /**
     * BACセッション鍵でセキュアリーディングを実施し、 全DataGroupをbyte[]のまま読み取ってFilesにAddします.
     */
    public EPFiles readFiles() throws IOException {
        // Raw-byte counterpart of readDataGroups, with each entry keyed by the path the reader
        // reports right after that file is read.
        EPFiles entries = new EPFiles();

        EPCommonData dataGroup = readCommonData();
        // The key comes from reader.getPath() after readCommonData has selected and read 011E, so
        // each put must stay after its own read.
        entries.put(reader.getPath(), dataGroup.getEncoded());
        byte[] tagList = dataGroup.getTagList();
        for (int i = 0; i < tagList.length; i++) {
            // The try sits inside the loop, so a group refused with 6982 is skipped and the loop
            // moves on to the next tag, while any other status ends the whole call.
            try {
                switch (tagList[i]) {
                case 0x61:
                    byte[] dg1Bytes = readDataGroupBytesWithRetry("0101");
                    entries.put(reader.getPath(), dg1Bytes);
                    break;
                case 0x75:
                    byte[] dg2Bytes = readDataGroupBytesWithRetry("0102");
                    entries.put(reader.getPath(), dg2Bytes);
                    break;
                case 0x63:
                    byte[] dg3Bytes = readDataGroupBytesWithRetry("0103");
                    entries.put(reader.getPath(), dg3Bytes);
                    break;
                case 0x76:
                    byte[] dg4Bytes = readDataGroupBytesWithRetry("0104");
                    entries.put(reader.getPath(), dg4Bytes);
                    break;
                case 0x65:
                    byte[] dg5Bytes = readDataGroupBytesWithRetry("0105");
                    entries.put(reader.getPath(), dg5Bytes);
                    break;
                case 0x66:
                    byte[] dg6Bytes = readDataGroupBytesWithRetry("0106");
                    entries.put(reader.getPath(), dg6Bytes);
                    break;
                case 0x67:
                    byte[] dg7Bytes = readDataGroupBytesWithRetry("0107");
                    entries.put(reader.getPath(), dg7Bytes);
                    break;
                case 0x68:
                    byte[] dg8Bytes = readDataGroupBytesWithRetry("0108");
                    entries.put(reader.getPath(), dg8Bytes);
                    break;
                case 0x69:
                    byte[] dg9Bytes = readDataGroupBytesWithRetry("0109");
                    entries.put(reader.getPath(), dg9Bytes);
                    break;
                case 0x6a:
                    byte[] dg10Bytes = readDataGroupBytesWithRetry("010A");
                    entries.put(reader.getPath(), dg10Bytes);
                    break;
                case 0x6b:
                    byte[] dg11Bytes = readDataGroupBytesWithRetry("010B");
                    entries.put(reader.getPath(), dg11Bytes);
                    break;
                case 0x6c:
                    byte[] dg12Bytes = readDataGroupBytesWithRetry("010C");
                    entries.put(reader.getPath(), dg12Bytes);
                    break;
                case 0x6d:
                    byte[] dg13Bytes = readDataGroupBytesWithRetry("010D");
                    entries.put(reader.getPath(), dg13Bytes);
                    break;
                case 0x6e:
                    byte[] dg14Bytes = readDataGroupBytesWithRetry("010E");
                    entries.put(reader.getPath(), dg14Bytes);
                    break;
                case 0x6f:
                    byte[] dg15Bytes = readDataGroupBytesWithRetry("010F");
                    entries.put(reader.getPath(), dg15Bytes);
                    break;
                default:
                    break;
                }
            } catch (APDUException e) {
                /* セキュリティステータス不足(6982)のDataGroupは読み飛ばす */
                if (e.getSw() != 0x6982) {
                    throw e;
                }
            }
        }

        // The security object gets the same 6982 skip, so the result may lack it.
        try {
            byte[] sodBytes = readDataGroupBytesWithRetry("011D");
            entries.put(reader.getPath(), sodBytes);
        } catch (APDUException e) {
            if (e.getSw() != 0x6982) {
                throw e;
            }
        }

        // Read date and digest are set only after every entry is in place.
        entries.setReadDate(new Date());
        entries.updateSha256Digest();

        return entries;
    }

    /**
     * Two reads per file: the first 4 bytes hold tag and length, ASN1PartialParser turns them into
     * a size, and the second readBinary asks for that many bytes. It is reached only through
     * readDataGroupBytesWithRetry.
     */
    private byte[] readDataGroupBytes(String fid) throws IOException {
        reader.selectEF(fid);
        /* ファイル構成はTag+Size+Contentsの構造をとっているのでヘッダ部サイズを読みとる */
        byte[] header = reader.readBinary(4);
        int size = new ASN1PartialParser(header).getSize();
        return reader.readBinary(size);
    }

    /**
     * File 011E; its tag list drives both readDataGroups and readFiles.
     */
    public EPCommonData readCommonData() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("011E");
        return new EPCommonData(bytes);
    }

    public EPDocumentSecurityObject readDocumentSecurityObject()
            throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("011D");
        return new EPDocumentSecurityObject(bytes);
    }

    /**
     * Each readDataGroupN reads file 0100 plus N in hex with retry, for example DG12 from 010C,
     * and hands the bytes to the matching parser class.
     */
    public EPDataGroup1 readDataGroup1() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0101");
        return new EPDataGroup1(bytes);
    }

    public EPDataGroup2 readDataGroup2() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0102");
        return new EPDataGroup2(bytes);
    }

    public EPDataGroup3 readDataGroup3() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0103");
        return new EPDataGroup3(bytes);
    }

    public EPDataGroup4 readDataGroup4() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0104");
        return new EPDataGroup4(bytes);
    }

    public EPDataGroup5 readDataGroup5() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0105");
        return new EPDataGroup5(bytes);
    }

    public EPDataGroup6 readDataGroup6() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0106");
        return new EPDataGroup6(bytes);
    }

    public EPDataGroup7 readDataGroup7() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0107");
        return new EPDataGroup7(bytes);
    }

    public EPDataGroup8 readDataGroup8() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0108");
        return new EPDataGroup8(bytes);
    }

    public EPDataGroup9 readDataGroup9() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("0109");
        return new EPDataGroup9(bytes);
    }

    public EPDataGroup10 readDataGroup10() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("010A");
        return new EPDataGroup10(bytes);
    }

    public EPDataGroup11 readDataGroup11() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("010B");
        return new EPDataGroup11(bytes);
    }

    public EPDataGroup12 readDataGroup12() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("010C");
        return new EPDataGroup12(bytes);
    }

    public EPDataGroup13 readDataGroup13() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("010D");
        return new EPDataGroup13(bytes);
    }

    public EPDataGroup14 readDataGroup14() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("010E");
        return new EPDataGroup14(bytes);
    }

    public EPDataGroup15 readDataGroup15() throws IOException {
        byte[] bytes = readDataGroupBytesWithRetry("010F");
        return new EPDataGroup15(bytes);
    }

    /**
     * JeidFreeではサポートされていない
     */
    public boolean passiveAuthentication(EPDataGroups epDataGroups)
            throws IOException {
        throw new UnsupportedOperationException(
            "cannot verify PassiveAuthentication with libjeid-free");
    }

    /**
     * JeidFreeではサポートされていない
     */
    public boolean activeAuthentication(EPDataGroups epDataGroups)
            throws IOException {
        // Converts the groups with toFiles and hands them to the EPFiles overload, which throws
        // UnsupportedOperationException.
        return activeAuthentication(epDataGroups.toFiles());
    }

    /**
     * JeidFreeではサポートされていない
     */
    public boolean activeAuthentication(EPFiles files) throws IOException {
        throw new UnsupportedOperationException(
            "cannot verify ActiveAuthentication with libjeid-free");
    }

    /**
     * Attempt 0 reads at once and each later attempt reruns executeBAC first. Status 6985 or 69FC
     * is swallowed and retried, any other APDU status is rethrown, and a key failure during a
     * rerun is wrapped in IOException. Example: 69FC, 69FC, then success makes three reads and two
     * BAC runs; five failures in a row end in the IOException below.
     */
    private byte[] readDataGroupBytesWithRetry(String fid) throws IOException {
        for (int i = 0; i < MAX_ATTEMPTS_COUNT; i++) {
            try {
                if (i != 0) {
                    executeBAC();
                }
                return readDataGroupBytes(fid);
            } catch (APDUException e) {
                if (e.getSw() != 0x6985 && e.getSw() != 0x69FC) {
                    throw e;
                }
            } catch (InvalidBACKeyException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("readDataGroupBytes respond 69FC "
                + MAX_ATTEMPTS_COUNT + " times");
    }

    /**
     * Same retry pattern as readDataGroupBytesWithRetry around INTERNAL AUTHENTICATE, taking the
     * status from the exception's response APDU.
     */
    private byte[] internalAuthenticateWithRetry(byte[] challenge)
            throws IOException {
        for (int i = 0; i < MAX_ATTEMPTS_COUNT; i++) {
            try {
                if (i != 0) {
                    executeBAC();
                }
                return reader.internalAuthenticate(challenge);
            } catch (APDUException e) {
                int sw = e.getResponseAPDU().getSw();
                if (sw != 0x6985 && sw != 0x69FC) {
                    throw e;
                }
            } catch (InvalidBACKeyException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("internalAuthenticate respond 69FC "
                + MAX_ATTEMPTS_COUNT + " times");
    }
}
