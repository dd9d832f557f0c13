/*
 * Declares the HTTP endpoints as a Retrofit interface whose methods return RxJava Observables,
 * with paths relative to the client's base URL. Every method except synCa carries a url_name:app
 * header. RetrofitClient's interceptor strips that header and takes scheme, host and port from
 * ApiConfig.appUrl. synCa sends JSON content headers instead, so its request keeps the base URL's
 * host unchanged.
 */
package com.evnera.app.zsd.retrofit.client;

import com.evnera.app.zsd.bean.Response;
import com.evnera.app.zsd.bean.ShareInfo;
import com.evnera.app.zsd.bean.VersionInfo;
import com.evnera.app.zsd.bean.verify.FaceIdInfo;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    @GET("resources/app/android/version.json")
    @Headers("url_name:app")
    Observable<VersionInfo> getVersionInfo();

    @GET("resources/app/ios/app_info.json")
    @Headers("url_name:app")
    Observable<ShareInfo> getShareInfo();

    /**
     * Same path as getFaceIdByType, plus ID card, real name and certificate type query parameters;
     * Retrofit leaves out any query parameter whose argument is null.
     */
    @GET("def/user/getFaceId")
    @Headers("url_name:app")
    Observable<FaceIdInfo> getFaceId(@Query("session_id") String session_id, @Query("cardid") String cardId, @Query("realname") String realName,@Query("type") String type,@Query("cerType") String cerType);

    /**
     * 获取faceId
     * @param type 应用类型
     */
    @GET("def/user/getFaceId")
    @Headers("url_name:app")
    Observable<FaceIdInfo> getFaceIdByType(@Query("session_id") String session_id, @Query("type") String type);

    /**
     * Returns the raw body rather than a Gson-parsed object, so the caller reads the file bytes
     * itself.
     */
    @GET("def/file/down")
    @Headers("url_name:app")
    Observable<ResponseBody> downloadFile(@Query("session_id") String session_id, @Query("type") String type, @Query("file_path") String filePath, @Query("file_name") String fileName);
    /**
     * Has no url_name header, so the interceptor passes it through untouched; the body must
     * already be a JSON RequestBody, and type_id travels in the query string.
     */
    @Headers({"Content-Type: application/json","Accept: application/json"})   //需要添加头
    @POST("def/user/synCa")
    Observable<Response> synCa(@Body RequestBody route, @Query("type_id") String type_id);

    /**
     * 绑定极光推送
     * @param session_id session_id
     * @param jpushAlias 极光registrationId
     */
    @GET("jpush/bindAlias")
    @Headers("url_name:app")
    Observable<Response> bindJpushAlias(@Query("session_id") String session_id, @Query("registrationId") String jpushAlias);

}
