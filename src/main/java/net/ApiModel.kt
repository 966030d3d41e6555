/*
 * Retrofit interface for the two log endpoints, built once, lazily, with an RxJava2 call adapter
 * and a Gson converter.
 */
package net

import com.sen.basic.bean.BaseBean
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The log server's calls: each posts the map as form fields and reads the answer into BaseBean.
 */
interface ApiModel {
    /**
     * Each call returns a cold Observable: nothing is posted until it is subscribed. Retrofit
     * refuses a null value in the field map.
     */
    @FormUrlEncoded
    @POST("log/inner")
    fun innerLog(@FieldMap map: MutableMap<String, String?>): Observable<BaseBean>

    @FormUrlEncoded
    @POST("log/ad")
    fun adLog(@FieldMap map: MutableMap<String, String?>): Observable<BaseBean>

    companion object {
        /**
         * The log server's address, read once when the instance is built; set it before the first
         * call to point elsewhere.
         */
        var baseUrl = "http://localhost:8077/"

        // The endpoint paths have no leading slash, so they resolve under baseUrl's own path;
        // Retrofit requires baseUrl to end in '/'.
        val instance: ApiModel by lazy {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiModel::class.java)
        }
    }
}
