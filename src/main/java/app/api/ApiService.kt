/*
 * Declares the Retrofit endpoints the app calls, each returning an RxJava Observable that sends
 * the request when subscribed. Most methods take the target address at call time through @Url,
 * along with a lang request header. A few fix a path that is resolved against the base URL set
 * where the Retrofit instance is built. Parameters go in the query string (@QueryMap, @Query), in
 * a form-encoded body (@FieldMap, @Field), as a raw body or as a multipart part.
 */
package app.api

import com.meltatec.CPC.model.AppInfoModel
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.ChackTokenModel
import com.meltatec.CPC.model.IsLoginModel
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.model.PictureModel
import com.meltatec.CPC.model.WeiXinTokenModel
import com.meltatec.CPC.networks.HashMapNull
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    @GET
    fun getWeiXinAppInfo(@Url url: String): Observable<AppInfoModel>

    /**
     * Although this is a POST, the map is appended to the URL as query parameters, and no body is
     * declared.
     */
    @POST
    fun postWithParams(
        @Url url: String, @Header("lang") lang: String,
        @QueryMap maps: HashMapNull
    ): Observable<BaseModels<Any>>

    /**
     * The leading slash makes this path replace any path in the base URL. With a base ending in
     * /api/, this request goes to /valid/standardlogin at the host root, while the relative
     * oauth/token below resolves under /api/.
     */
    @POST("/valid/standardlogin")
    @FormUrlEncoded
    fun postLogin(@Header("lang") lang: String, @FieldMap maps: HashMapNull): Observable<BaseModels<IsLoginModel>>


    /**
     * The lang header comes before the URL here, unlike postWithParams and get, so callers must
     * pass the arguments in this order.
     */
    @POST
    fun postWithParamsRequestBody(
        @Header("lang") lang: String, @Url url: String,
        @Body body: RequestBody
    ): Observable<BaseModels<Any>>

    @POST("usercenter/authenticate/forgotPassword")
    @FormUrlEncoded
    fun forgotPassword(@Header("lang") lang: String, @FieldMap maps: HashMapNull): Observable<BaseModels<Any>>


    @GET("usercenter/authenticate/phonecode")
    fun getPhoneCode(@Header("lang") lang: String, @Query("phone") phone: String): Observable<BaseModels<Any>>

    @GET
    fun getString(@Url url: String?): Observable<String>

    @GET
    fun getWeinXinToken(@Url url: String, @QueryMap maps: HashMapNull): Observable<WeiXinTokenModel>

    @POST("oauth/token")
    @FormUrlEncoded
    fun postOauthToken(@Header("lang") lang: String, @FieldMap maps: HashMapNull): Observable<LoginModel>

    @GET("oauth/check_token")
    fun getCheckToken(@Header("lang") lang: String, @Query("token") token: String): Observable<ChackTokenModel>

    /**
     * Sends a multipart request whose single file part may be null; the other values go in the
     * query string rather than as further parts.
     */
    @Multipart
    @POST
    fun postUploadImg(
        @Header("lang") lang: String, @Url url: String, @Part multipartBody: MultipartBody.Part?,
        @QueryMap maps: HashMapNull
    ): Observable<BaseModels<PictureModel>>

    @GET
    fun get(
        @Url url: String, @Header("lang") lang: String,
        @QueryMap maps: HashMapNull
    ): Observable<BaseModels<Any>>

    /**
     * Sends the organisation id in a header named comomorgid and sends no lang header.
     */
    @GET
    fun getOrgId(@Header("comomorgid") orgId: String, @Url url: String): Observable<String>

    @GET
    fun getNewObj(@Url url: String): Observable<BaseModels<Any>>

    @GET
    fun getStatus(@Url url: String): Observable<BaseModels<Any>>


    @GET
    fun getMyIntegral(@Url url: String): Observable<BaseModels<Any>>


    @GET
    fun getMyIntegralList(@Url url: String): Observable<BaseModels<Any>>

    @GET
    fun getTestMap(@Url url: String, @QueryMap maps: HashMapNull): Observable<String>


    /**
     * Password grant with the saved account (the page's auto login); no lang header.
     */
    @POST("oauth/token?grant_type=password")
    @FormUrlEncoded
    fun autoLogin(
        @Field("username") userName: String, @Field("password") password: String,
        @Field("admin") localName: String
    ): Observable<LoginModel>

    @Streaming
    @GET
    fun downFile(@Header("lang") lang: String, @Url url: String): Observable<ResponseBody>

    /**
     * The page's remoteAPI JSON ({url, params}) goes as the body; the reply is read as a map.
     */
    @POST("callHTTP")
    fun callHTTP(@Header("lang") lang: String, @Body remoteAPI: String): Observable<Map<String, Any>>

    companion object

}
