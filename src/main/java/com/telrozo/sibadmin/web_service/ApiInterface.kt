/*
 * Declares two GET requests on one base URL and builds a Retrofit client for them. Both return the
 * raw response body, so callers read the text themselves.
 */
package com.telrozo.sibadmin.web_service

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface ApiInterface {
    @GET("text.txt")
    fun getText(): Call<ResponseBody>

    @GET("ovpnapp.ovpn")
    fun serverAdaptive(): Call<ResponseBody>

    companion object {
        // This is read only when create() runs, so changing it affects only clients built
        // afterwards.
        var BASE_URL: String = "https://vpn-server.example/"
        fun create(): ApiInterface {
            // Connecting, reading and writing may each take up to five minutes before the call
            // fails.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build()
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .build()
            return retrofit.create(ApiInterface::class.java)
        }
    }
}
