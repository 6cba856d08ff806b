/*
 * Declares the Retrofit endpoints the app calls for subscription checks, signals, news, license
 * validation, chart analysis and user status. Each endpoint is a suspend function returning a
 * Gson-parsed response type, so it must be called from a coroutine. Instances come from the
 * companion's create().
 */
package com.renvidor.myapplication.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * Three subscription endpoints take the same admin_id and email query pair and return
     * SubscriptionResponse, differing only in path.
     */
    @GET("admin/api/check_subscription.php")
    suspend fun checkSubscriptionPhp(
        @Query("admin_id") adminId: String, 
        @Query("email") email: String
    ): SubscriptionResponse

    @GET("api/public/check-subscription")
    suspend fun checkSubscription(
        @Query("admin_id") adminId: String, 
        @Query("email") email: String
    ): SubscriptionResponse

    @GET("admin/api/subscription_status.php")
    suspend fun subscriptionStatusPhp(
        @Query("admin_id") adminId: String, 
        @Query("email") email: String
    ): SubscriptionResponse

    /**
     * With these defaults callers pass only key. The action parameter selects the operation on
     * signals.php, which markSignalsRead also uses with POST and action read.
     */
    @GET("admin/api/signals.php")
    suspend fun getSignals(
        @Query("action") action: String = "get",
        @Query("key") key: String,
        @Query("limit") limit: Int = 10
    ): SignalsResponse

    @POST("admin/api/signals.php")
    suspend fun markSignalsRead(
        @Query("action") action: String = "read",
        @Body request: ReadSignalRequest
    ): StatusResponse

    @GET("admin/api/news.php")
    suspend fun getForexNews(): NewsResponse

    /**
     * The key and device ID go both as query parameters and in the JSON body built from
     * LicenseRequest.
     */
    @POST("admin/api/validate_license.php")
    suspend fun validateLicense(
        @Query("key") key: String,
        @Query("device_id") deviceId: String,
        @Body request: LicenseRequest
    ): LicenseResponse

    @POST("admin/api/scanner.php")
    suspend fun analyzeChart(@Body request: AnalyzeRequest): AnalyzeResponse

    @GET("admin/api/check_status.php")
    suspend fun checkUserStatus(
        @Query("email") email: String
    ): StatusResponse

    companion object {
        /**
         * Must end in '/'. Retrofit rejects a base URL without it. The system property backend.url
         * overrides it.
         */
        private const val BASE_URL = "https://backend.example/"

        fun create(): ApiService {
            // The property is read on each create() call, so setting it later affects only
            // instances built afterwards. Gson converts JSON in both directions.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("backend.url") ?: BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
