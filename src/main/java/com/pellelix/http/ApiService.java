/*
 * Declares a Retrofit endpoint that fetches the latest app version info as an Observable of
 * BaseResponse, with query parameters from a map, along with base-address and path constants for
 * the environments.
 */
package com.pellelix.http;

import com.pellelix.bean.UpdateInfo;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ApiService {
    String VERSION = "v1";
    String TEST_URL = "https://api-test.mall.example/";
    String UAT_URL = "https://api-uat.mall.example/";
    String NORMAL_URL = "https://api.mall.example/";

    String DEV_URL = "http://gateway-dev.mall.example:9100/";

    String DOWNLOAD_URL = "authority-api/file/";


    /**
     * 版本更新
     */
    @GET("filereso-api/deployApp/getLastVersion")
    Observable<BaseResponse<UpdateInfo>> queryUpdateInfo(@QueryMap Map<String, Object> map);
}
