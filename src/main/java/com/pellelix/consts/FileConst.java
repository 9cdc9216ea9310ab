/*
 * Builds the app's cache folder paths once, when the interface is first loaded, and names the
 * update package and the recording cache file.
 */
package com.pellelix.consts;

import com.pellelix.MainApplication;
import com.pellelix.utils.SDCardUtils;

public interface FileConst {

    String fileProvider = "com.pellelix.fileProvider";

    /**
     * Read during interface loading, so the application object must already exist by the time a
     * path is first read. The compile-time constant fileProvider is inlined and does not trigger
     * this.
     */
    String BASE_DIR = SDCardUtils.getCachePath(MainApplication.getApplication());

    /**
     * Each folder ends in a slash, so a file name appends directly: APK_DIR + UPDATE_APK gives
     * BASE_DIR + "/apk/xmzj.apk".
     */
    String APK_DIR = BASE_DIR + "/apk/";
    String PHOTO_DIR = BASE_DIR + "/img/";
    String UPDATE_PATH = BASE_DIR + "/update/";
    String DB_PATH = BASE_DIR + "/db/";
    String RECORD = BASE_DIR + "/record/";

    /** 版本更新包文件名 */
    String UPDATE_APK = "xmzj.apk";

    /**
     * 录像缓存文件名字
     */
    String RECORD_CACHE = "cache_record.mp4";


}
