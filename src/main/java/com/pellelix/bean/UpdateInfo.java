/*
 * Carries app update details as plain string fields filled through setters. isForce derives the
 * forced-update decision from the mustUpdate string, so callers read a boolean instead of the raw
 * code.
 */
package com.pellelix.bean;

import com.pellelix.utils.StringUtils;

/**
 * 类描述：应用更新 约定接口
 */
public class UpdateInfo {

    // 版本号
    private String versionNum;
    // 迭代日志
    private String deployNote;
    // 更新后的版本名称
    private String versionName;
    // 新安装包文件的id
    private String appFileId;
    // 是否强制更新   1 强制
    private String mustUpdate;


    /**
     * The version number is kept as a String, and no parsing or validation happens in this class.
     */
    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

    public String getDeployNote() {
        return deployNote;
    }

    public void setDeployNote(String deployNote) {
        this.deployNote = deployNote;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getAppFileId() {
        return appFileId;
    }

    public void setAppFileId(String appFileId) {
        this.appFileId = appFileId;
    }

    public String getMustUpdate() {
        return mustUpdate;
    }

    public void setMustUpdate(String mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    /**
     * 是否强制更新
     */
    public boolean isForce() {
        // Only the exact string "1" counts as forced. For example, "1" gives true, while "01", "
        // 1" or "0" give false.
        return StringUtils.equals("1", mustUpdate);
    }


}
