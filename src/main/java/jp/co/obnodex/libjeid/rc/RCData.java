package jp.co.obnodex.libjeid.rc;

/**
 * 券面情報。
 */
public class RCData {
    /**
     * This is a plain holder. Each part is null until its setter is called, and nothing here
     * parses, checks or links the parts, so a null result from a getter means that part was never
     * set.
     */
    private RCAddress address;
    private RCCardEntries cardEntries;
    private RCCardType cardType;
    private RCCommonData commonData;
    private RCComprehensivePermission comprehensivePermission;
    private RCPhoto photo;
    private RCIndividualPermission individualPermission;
    private RCSignature signature;
    private RCUpdateStatus updateStatus;

    /**
     * 住居地情報を取得する。
     * @return 住居地情報
     */
    public RCAddress getAddress() {
        // Getters return the stored instance itself, not a copy.
        return address;
    }

    /**
     * 券面情報を取得する。
     * @return 券面情報
     */
    public RCCardEntries getCardEntries() {
        return cardEntries;
    }

    /**
     * カード種別情報を取得する。
     * @return カード種別情報
     */
    public RCCardType getCardType() {
        return cardType;
    }

    /**
     * 共通データを取得する。
     * @return 共通データ
     */
    public RCCommonData getCommonData() {
        return commonData;
    }

    /**
     * 包括代理権を取得する。
     * @return 包括代理権
     */
    public RCComprehensivePermission getComprehensivePermission() {
        return comprehensivePermission;
    }

    /**
     * 顔写真を取得する。
     * @return 顔写真
     */
    public RCPhoto getPhoto() {
        return photo;
    }

    /**
     * 個別代理権を取得する。
     * @return 個別代理権
     */
    public RCIndividualPermission getIndividualPermission() {
        return individualPermission;
    }

    /**
     * 署名を取得する。
     * @return 署名
     */
    public RCSignature getSignature() {
        return signature;
    }

    /**
     * 更新状態を取得する。
     * @return 更新状態
     */
    public RCUpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    /**
     * 住居地情報を設定する。
     * @param address 住居地情報
     */
    public void setAddress(RCAddress address) {
        // Setters accept null, which clears a part set earlier. The object is stored as given, not
        // copied, so later changes by the caller show through the getter.
        this.address = address;
    }

    /**
     * 券面情報を設定する。
     * @param cardEntries 券面情報
     */
    public void setCardEntries(RCCardEntries cardEntries) {
        this.cardEntries = cardEntries;
    }

    /**
     * カード種別情報を設定する。
     * @param cardType カード種別情報
     */
    public void setCardType(RCCardType cardType) {
        this.cardType = cardType;
    }

    /**
     * 共通データを設定する。
     * @param commonData 共通データ
     */
    public void setCommonData(RCCommonData commonData) {
        this.commonData = commonData;
    }

    /**
     * 包括代理権を設定する。
     * @param comprehensivePermission 包括代理権
     */
    public void setComprehensivePermission(RCComprehensivePermission comprehensivePermission) {
        this.comprehensivePermission = comprehensivePermission;
    }

    /**
     * 顔写真を設定する。
     * @param photo 顔写真
     */
    public void setPhoto(RCPhoto photo) {
        this.photo = photo;
    }

    /**
     * 個別代理権を設定する。
     * @param individualPermission 個別代理権
     */
    public void setIndividualPermission(RCIndividualPermission individualPermission) {
        this.individualPermission = individualPermission;
    }

    /**
     * 署名を設定する。
     * @param signature 署名
     */
    public void setSignature(RCSignature signature) {
        this.signature = signature;
    }

    /**
     * 更新状態を設定する。
     * @param updateStatus 更新状態
     */
    public void setUpdateStatus(RCUpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }
}
