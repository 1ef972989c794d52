/*
 * Plain data holder describing one downloadable fix package. It carries the new fix version name
 * and code, the current SDK version name and code, the package location and checksum, and tenant,
 * user and channel values. It also holds rollback and global-push flags. It has only accessors and
 * toString, with no validation or defaults beyond Java's zero, false and null.
 */
package com.sq.sdkhotfix.bean;

public class DownloadFixBean {
    public long fkExtBizFileConfigId;
    public String newSdkFixVersion;
    /**
     * Kept separate from the name above; nothing in this class keeps the two consistent. Codes
     * here are long, while FixInfo stores them as int.
     */
    public long newSdkFixVersionCode;
    /**
     * Stored as given; no format or length check happens here.
     */
    public String packageMd5;
    public String packageUrl;
    public String remark;
    public String sdkVersion;
    public long sdkVersionCode;
    public long tenantId;
    /**
     * Getter and setter drop the "is" prefix. Accessor-based mappers therefore see the property
     * rollbackFixVersion, while field-based ones see isRollbackFixVersion.
     */
    public boolean isRollbackFixVersion;
    public String userId;
    public String channel;

    /**
     * Same naming split as isRollbackFixVersion: accessor-based mappers see the property as
     * globalPushFlag.
     */
    public boolean isGlobalPushFlag;

    public long getFkExtBizFileConfigId() {
        return fkExtBizFileConfigId;
    }

    public String getNewSdkFixVersion() {
        return newSdkFixVersion;
    }

    public long getNewSdkFixVersionCode() {
        return newSdkFixVersionCode;
    }

    public String getPackageMd5() {
        return packageMd5;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getRemark() {
        return remark;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public long getSdkVersionCode() {
        return sdkVersionCode;
    }

    public long getTenantId() {
        return tenantId;
    }

    public boolean isRollbackFixVersion() {
        return isRollbackFixVersion;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isGlobalPushFlag() {
        return isGlobalPushFlag;
    }

    public void setFkExtBizFileConfigId(long fkExtBizFileConfigId) {
        this.fkExtBizFileConfigId = fkExtBizFileConfigId;
    }

    public void setNewSdkFixVersion(String newSdkFixVersion) {
        this.newSdkFixVersion = newSdkFixVersion;
    }

    public void setNewSdkFixVersionCode(long newSdkFixVersionCode) {
        this.newSdkFixVersionCode = newSdkFixVersionCode;
    }

    public void setPackageMd5(String packageMd5) {
        this.packageMd5 = packageMd5;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSdkVersionCode(long sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public void setRollbackFixVersion(boolean rollbackFixVersion) {
        isRollbackFixVersion = rollbackFixVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setGlobalPushFlag(boolean globalPushFlag) {
        isGlobalPushFlag = globalPushFlag;
    }

    /**
     * Prints all thirteen fields, including packageUrl and userId, so logging this object writes
     * them out.
     */
    @Override
    public String toString() {
        return "DownloadFixBean{" +
                "fkExtBizFileConfigId=" + fkExtBizFileConfigId +
                ", newSdkFixVersion='" + newSdkFixVersion + '\'' +
                ", newSdkFixVersionCode=" + newSdkFixVersionCode +
                ", packageMd5='" + packageMd5 + '\'' +
                ", packageUrl='" + packageUrl + '\'' +
                ", remark='" + remark + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", sdkVersionCode=" + sdkVersionCode +
                ", tenantId=" + tenantId +
                ", isRollbackFixVersion=" + isRollbackFixVersion +
                ", userId='" + userId + '\'' +
                ", channel='" + channel + '\'' +
                ", isGlobalPushFlag=" + isGlobalPushFlag +
                '}';
    }
}
