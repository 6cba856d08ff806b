package com.renvidor.myapplication.api

import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * MetaTrader 5 REST gateway. connect answers the session token as plain text; orderSend answers the
 * order, or a text containing "error".
 */
interface MtApiService {
    @GET("Connect")
    suspend fun connect(
        @Query("user") user: String,
        @Query("password") password: String,
        @Query("server") server: String
    ): ResponseBody

    @GET("AccountSummary")
    suspend fun getAccountSummary(@Query("id") token: String): AccountSummaryResponse

    @GET("OrderSend")
    suspend fun orderSend(
        @Query("id") token: String,
        @Query("symbol") symbol: String,
        @Query("operation") operation: String,
        @Query("volume") volume: Double,
        @Query("stoploss") sl: Double,
        @Query("takeprofit") tp: Double,
        @Query("comment") comment: String
    ): ResponseBody

    companion object {
        /**
         * Must end in '/'. The system property mt.url overrides it.
         */
        private const val BASE_URL = "https://mt5.example/"

        fun create(): MtApiService {
            return Retrofit.Builder()
                .baseUrl(System.getProperty("mt.url") ?: BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MtApiService::class.java)
        }
    }
}
