/*
 * Turns raw card files, held in the inherited files map under path-string keys, into decoded
 * driver-license objects. Each getter looks up one key, throws FileNotFoundException when it is
 * absent and passes the bytes to the matching parser class. Getters for text that can carry
 * external characters first build a DriverLicenseExternalCharactors from EF03 and EF05, so those
 * two files must be present too. Every call decodes the files again rather than reusing an earlier
 * result. Validation is declared but throws whatever parameters are given.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;
import jp.co.obnodex.libjeid.ValidationParameters;
import jp.co.obnodex.libjeid.ValidationResult;

/**
 * 運転免許証のファイル群
 * <p>
 * 運転免許証に対して読み出すことができるファイル群を提供します。
 */
public class DriverLicenseFiles extends CardFiles {
    @Override
    public byte[] dump() throws IOException {
        // Delegates unchanged to CardFiles.dump().
        return super.dump();
    }

    /**
     * 共通データ要素を提供します。
     *
     * @return 共通データ要素
     * @throws IOException IOException
     */
    public DriverLicenseCommonData getCommonData() throws IOException {
        byte[] encoded = this.files.get("2F01");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseCommonData(encoded);
    }

    /**
     * 暗証番号設定を提供します。
     *
     * @return 暗証番号設定
     * @throws IOException IOException
     */
    public DLPinSetting getPinSetting() throws IOException {
        byte[] encoded = this.files.get("000A");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DLPinSetting(encoded);
    }

    /**
     * 券面情報を提供します。
     *
     * @return 券面情報
     * @throws IOException IOException
     */
    public DriverLicenseEntries getEntries() throws IOException {
        // The external characters are built before the entries file is checked, so a missing EF03
        // or EF05 is reported even when 0001 is also absent.
        DriverLicenseExternalCharactors extChars = getExternalCharactors();
        byte[] encoded = this.files.get("A00000023101/0001");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseEntries(encoded, extChars);
    }

    /**
     * 本籍を提供します。
     *
     * @return 本籍
     * @throws IOException IOException
     */
    public DriverLicenseRegisteredDomicile getRegisteredDomicile() throws IOException {
        DriverLicenseExternalCharactors extChars = getExternalCharactors();
        byte[] encoded = this.files.get("A00000023101/0002");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseRegisteredDomicile(encoded, extChars);
    }

    /**
     * 外字データを提供します。
     *
     * @return 外字データ
     * @throws IOException IOException
     */
    public DriverLicenseExternalCharactors getExternalCharactors() throws IOException {
        // Both files are looked up before either is checked; ef3 is the one reported when both are
        // missing.
        byte[] ef3 = this.files.get("A00000023101/0003");
        byte[] ef5 = this.files.get("A00000023101/0005");
        if (ef3 == null) {
            throw new FileNotFoundException("file ef3 not found");
        }
        if (ef5 == null) {
            throw new FileNotFoundException("file ef5 not found");
        }
        return new DriverLicenseExternalCharactors(ef3, ef5);
    }

    /**
     * 追記された券面情報を提供します。
     *
     * @return 追記された券面情報
     * @throws IOException IOException
     */
    public DriverLicenseChangedEntries getChangedEntries() throws IOException {
        // The appended entries from 0004 and, below, the appended domicile from 0006 are both
        // decoded as DriverLicenseChangedEntries.
        DriverLicenseExternalCharactors extChars = getExternalCharactors();
        byte[] encoded = this.files.get("A00000023101/0004");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseChangedEntries(encoded, extChars);
    }

    /**
     * 追記された本籍を提供します。
     *
     * @return 追記された本籍
     * @throws IOException IOException
     */
    public DriverLicenseChangedEntries getChangedRegisteredDomicile() throws IOException {
        DriverLicenseExternalCharactors extChars = getExternalCharactors();
        byte[] encoded = this.files.get("A00000023101/0006");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseChangedEntries(encoded, extChars);
    }

    /**
     * 公安情報（電子署名）を提供します。
     *
     * @return 公安情報（電子署名）
     * @throws IOException IOException
     */
    public DriverLicenseSignature getSignature() throws IOException {
        byte[] encoded = this.files.get("A00000023101/0007");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicenseSignature(encoded);
    }

    /**
     * 写真を提供します。
     *
     * @return 写真
     * @throws IOException IOException
     */
    public DriverLicensePhoto getPhoto() throws IOException {
        // The photo is read from a different application path than the other entries.
        byte[] encoded = this.files.get("A00000023102/0001");
        if (encoded == null) {
            throw new FileNotFoundException("file not found");
        }
        return new DriverLicensePhoto(encoded);
    }

    /**
     * 既定のパラメータで検証を行います。
     *
     * @return 検証結果
     * @throws IOException IOException
     */
    public ValidationResult validate() throws IOException {
        // Always ends in UnsupportedOperationException, because the overload it calls throws.
        return validate(new ValidationParameters());
    }

    /**
     * 指定パラメータに従って検証を行います。
     * 現在は未対応で、UnsupportedOperationExceptionを送出します。
     *
     * @param param 検証パラメータ
     * @return 検証結果
     * @throws IOException IOException
     */
    public ValidationResult validate(ValidationParameters param) throws IOException {
        throw new UnsupportedOperationException("Unsupported");
    }
}
