/*
 * Describes one hot-fix configuration. It holds the SDK version pair in the APK and the target fix
 * version pair, the jar, JNI libraries and skin package to load, and the skin-related activities.
 * It also holds two signature fields, the SDK package list and whether to clear settings on error.
 * Everything is set at once by the single constructor, and the public fields and setters allow
 * later changes.
 */
package com.sq.sdkhotfix.bean;

import java.util.Arrays;

/**
 * Description: 热修复版本信息
 */
public class FixInfo {

    /**
     * SDK 配置名称
     */
    public String configName;

    /**
     * 对应APK包中SDK版本号
     */
    public String sdkVersion;
    /**
     * SDK版本code
     */
    public int sdkVersionCode;

    /**
     * 需要修复到的SDK版本
     */
    public String  sdkFixVersion;
    /**
     * 需要修复到的SDK版本code
     */
    public int sdkFixVersionCode;

    /**
     * SDK的Jni库
     */
    public String[] sdkFixJniLibs;

    /**
     * SDK的Jar包
     */
    public String sdkFixJar;

    /**
     * 皮肤相关的Activity列表
     */
    public String [] sdkSkinActivityList;

    /**
     * SDK的皮肤包名
     */
    public String sdkFixSkin;

    /**
     * No comment or toString entry covers this field or hotFixSignClassPath; the class only stores
     * them.
     */
    public String hotFixSign;

    public String hotFixSignClassPath;

    /**
     * 包含在SDK中的SDK包列表
     */
    public String [] sdkPackageList;

    /**
     * 修复出现问题时是否清空相关配置
     */
    public boolean hotFixErrorClean;

    /**
     * Arguments are assigned in declaration order and nothing is checked. Arrays are kept as the
     * same references, so later edits to the caller's arrays show through here. Version codes are
     * int, while DownloadFixBean carries them as long, so passing values across needs a narrowing
     * cast.
     */
    public FixInfo(String configName, String sdkVersion, int sdkVersionCode, String sdkFixVersion, int sdkFixVersionCode, String[] sdkFixJniLibs, String sdkFixJar, String[] sdkSkinActivityList, String sdkFixSkin, String hotFixSign, String hotFixSignClassPath, String[] sdkPackageList, boolean hotFixErrorClean) {
        this.configName = configName;
        this.sdkVersion = sdkVersion;
        this.sdkVersionCode = sdkVersionCode;
        this.sdkFixVersion = sdkFixVersion;
        this.sdkFixVersionCode = sdkFixVersionCode;
        this.sdkFixJniLibs = sdkFixJniLibs;
        this.sdkFixJar = sdkFixJar;
        this.sdkSkinActivityList = sdkSkinActivityList;
        this.sdkFixSkin = sdkFixSkin;
        this.hotFixSign = hotFixSign;
        this.hotFixSignClassPath = hotFixSignClassPath;
        this.sdkPackageList = sdkPackageList;
        this.hotFixErrorClean = hotFixErrorClean;
    }

    public String getConfigName() {
        return configName;
    }

    public String getHotFixSign() {
        return hotFixSign;
    }

    public String getHotFixSignClassPath() {
        return hotFixSignClassPath;
    }

    public String getSdkFixJar() {
        return sdkFixJar;
    }

    /**
     * Returns the stored array itself, not a copy; changing its elements changes this object.
     */
    public String[] getSdkFixJniLibs() {
        return sdkFixJniLibs;
    }

    public String getSdkFixSkin() {
        return sdkFixSkin;
    }

    public String getSdkFixVersion() {
        return sdkFixVersion;
    }

    public int getSdkFixVersionCode() {
        return sdkFixVersionCode;
    }

    public String[] getSdkPackageList() {
        return sdkPackageList;
    }

    public String[] getSdkSkinActivityList() {
        return sdkSkinActivityList;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public boolean isHotFixErrorClean() {
        return hotFixErrorClean;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setHotFixErrorClean(boolean hotFixErrorClean) {
        this.hotFixErrorClean = hotFixErrorClean;
    }

    public void setHotFixSign(String hotFixSign) {
        this.hotFixSign = hotFixSign;
    }

    public void setHotFixSignClassPath(String hotFixSignClassPath) {
        this.hotFixSignClassPath = hotFixSignClassPath;
    }

    public void setSdkFixJar(String sdkFixJar) {
        this.sdkFixJar = sdkFixJar;
    }

    public void setSdkFixJniLibs(String[] sdkFixJniLibs) {
        this.sdkFixJniLibs = sdkFixJniLibs;
    }

    public void setSdkFixSkin(String sdkFixSkin) {
        this.sdkFixSkin = sdkFixSkin;
    }

    public void setSdkFixVersion(String sdkFixVersion) {
        this.sdkFixVersion = sdkFixVersion;
    }

    public void setSdkFixVersionCode(int sdkFixVersionCode) {
        this.sdkFixVersionCode = sdkFixVersionCode;
    }

    public void setSdkPackageList(String[] sdkPackageList) {
        this.sdkPackageList = sdkPackageList;
    }

    public void setSdkSkinActivityList(String[] sdkSkinActivityList) {
        this.sdkSkinActivityList = sdkSkinActivityList;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSdkVersionCode(int sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    /**
     * Arrays.toString prints null arrays as "null". hotFixSign and hotFixSignClassPath are left
     * out.
     */
    @Override
    public String toString() {
        return "FixInfo{" +
                "configName='" + configName + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", sdkVersionCode=" + sdkVersionCode +
                ", sdkFixVersion='" + sdkFixVersion + '\'' +
                ", sdkFixVersionCode=" + sdkFixVersionCode +
                ", sdkFixJniLibs=" + Arrays.toString(sdkFixJniLibs) +
                ", sdkFixJar='" + sdkFixJar + '\'' +
                ", sdkSkinActivityList=" + Arrays.toString(sdkSkinActivityList) +
                ", sdkFixSkin='" + sdkFixSkin + '\'' +
                ", sdkPackageList=" + Arrays.toString(sdkPackageList) +
                ", hotFixErrorClean=" + hotFixErrorClean +
                '}';
    }
}
