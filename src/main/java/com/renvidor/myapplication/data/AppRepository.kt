/*
 * Keeps the app's settings and session data in one private SharedPreferences file and wraps two
 * remote services for subscription, license and MetaTrader checks. The plain getters and setters
 * persist simple values. The suspend methods call the network, store what succeeded in prefs, and
 * publish license and account data through read-only StateFlows that observers collect.
 * syncLicense and syncMTAccount only replay a stored key or token, so they do nothing until
 * validateLicense or connectMetaTrader has succeeded once. The companion keeps a nullable shared
 * instance that callers may assign.
 */
package com.renvidor.myapplication.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.renvidor.myapplication.R
import com.renvidor.myapplication.api.AccountSummaryResponse
import com.renvidor.myapplication.api.ApiService
import com.renvidor.myapplication.api.LicenseRequest
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.api.MtApiService
import com.renvidor.myapplication.api.StatusResponse
import com.renvidor.myapplication.api.SubscriptionResponse
import com.renvidor.myapplication.models.ConfiguredSymbol
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppRepository(private val context: Context) {
    private val api = ApiService.create()
    private val mtApi = MtApiService.create()
    private val prefs: SharedPreferences = context.getSharedPreferences("tradenest_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _licenseData = MutableStateFlow<LicenseResponse?>(null)
    val licenseData: StateFlow<LicenseResponse?> = _licenseData

    private val _mtAccount = MutableStateFlow<AccountSummaryResponse?>(null)
    val mtAccount: StateFlow<AccountSummaryResponse?> = _mtAccount

    /**
     * Computed once on first use; falls back to "unknown_device" when the secure setting is null
     * or the lookup throws, so license requests always carry a non-null id.
     */
    private val deviceId by lazy {
        try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        } catch (e: Exception) { "unknown_device" }
    }

    fun getSavedLicenseKey(): String? = prefs.getString("license_key", null)
    fun getSavedEmail(): String? = prefs.getString("user_email", null)
    fun getSavedMentorId(): String? = prefs.getString("mentor_id", null)
    /**
     * These three return an empty string rather than null when nothing is stored.
     */
    fun getSavedMTLogin(): String = prefs.getString("mt_login", "") ?: ""
    /**
     * connectMetaTrader removes this key on success, so after a successful connect this returns
     * "".
     */
    fun getSavedMTPass(): String = prefs.getString("mt_pass", "") ?: ""
    fun getSavedMTServer(): String = prefs.getString("mt_server", "") ?: ""
    fun getMTToken(): String? = prefs.getString("mt_token", null)

    fun saveCustomBackground(uri: String, isVideo: Boolean) {
        prefs.edit().putString("custom_bg_uri", uri).putBoolean("custom_bg_is_video", isVideo).apply()
    }
    fun getCustomBackgroundUri(): String? = prefs.getString("custom_bg_uri", null)
    fun isCustomBackgroundVideo(): Boolean = prefs.getBoolean("custom_bg_is_video", false)
    
    fun saveThemeName(name: String) {
        prefs.edit().putString("theme_name", name).apply()
    }
    fun getThemeName(): String = prefs.getString("theme_name", "WHITE") ?: "WHITE"
    
    fun saveInterfaceMode(mode: String) {
        prefs.edit().putString("interface_mode", mode).apply()
    }
    fun getInterfaceMode(): String = prefs.getString("interface_mode", "card") ?: "card"

    fun saveBackgroundMode(mode: String) {
        prefs.edit().putString("background_mode", mode).apply()
    }
    fun getBackgroundMode(): String = prefs.getString("background_mode", "robot") ?: "robot"

    /**
     * Each EA name gets its own key, e.g. "Alpha" is stored under "allowed_symbols_Alpha", and the
     * list is saved as a Gson JSON array.
     */
    fun saveAllowedSymbols(eaName: String, symbols: List<ConfiguredSymbol>) {
        val json = gson.toJson(symbols)
        prefs.edit().putString("allowed_symbols_$eaName", json).apply()
    }

    fun loadAllowedSymbols(eaName: String): List<ConfiguredSymbol> {
        // Nothing saved for this EA name yields an empty list instead of a Gson parse.
        val json = prefs.getString("allowed_symbols_$eaName", null) ?: return emptyList()
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ConfiguredSymbol objects rather than generic maps.
        val type = object : TypeToken<List<ConfiguredSymbol>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Tries four endpoints in order and stops at the first that reports an active subscription,
     * saving mentor and email before returning true. A thrown exception or an inactive answer only
     * moves on to the next variant. The result is false only when none of the four reports active.
     */
    suspend fun checkSubscription(mentorId: String, email: String): Boolean {
        Log.d("TradeNest", "Checking subscription for Mentor: $mentorId, Email: $email")
        
        // Variant 1: modern endpoint
        try {
            Log.d("TradeNest", "Trying api/public/check-subscription")
            val resp: SubscriptionResponse = api.checkSubscription(mentorId, email)
            // Comparing to true treats a null active field the same as false.
            if (resp.active == true) {
                saveUser(mentorId, email); return true
            }
        } catch (e: Exception) { Log.w("TradeNest", "Modern endpoint failed", e) }

        // Variant 2: PHP fallback
        try {
            Log.d("TradeNest", "Trying admin/api/check_subscription.php")
            val resp: SubscriptionResponse = api.checkSubscriptionPhp(mentorId, email)
            if (resp.active == true) {
                saveUser(mentorId, email); return true
            }
        } catch (e: Exception) { Log.w("TradeNest", "PHP fallback failed", e) }

        // Variant 3: subscription status fallback
        try {
            Log.d("TradeNest", "Trying admin/api/subscription_status.php")
            val resp: SubscriptionResponse = api.subscriptionStatusPhp(mentorId, email)
            if (resp.active == true) {
                saveUser(mentorId, email); return true
            }
        } catch (e: Exception) { Log.w("TradeNest", "Status fallback failed", e) }

        // Variant 4: user status fallback
        try {
            Log.d("TradeNest", "Trying admin/api/check_status.php")
            val resp: StatusResponse = api.checkUserStatus(email)
            // eaStatus is compared case-insensitively but status is not, so eaStatus "Active"
            // passes while status "Active" does not.
            if (resp.eaStatus?.lowercase() == "active" || resp.status == "active") {
                saveUser(mentorId, email); return true
            }
        } catch (e: Exception) { Log.w("TradeNest", "User status fallback failed", e) }

        Log.e("TradeNest", "All subscription check variants failed")
        return false
    }

    /**
     * apply() writes asynchronously, so the saved values are visible to later getters at once but
     * reach disk later.
     */
    private fun saveUser(mentorId: String, email: String) {
        prefs.edit()
            .putString("mentor_id", mentorId)
            .putString("user_email", email)
            .apply()
    }

    suspend fun validateLicense(key: String): Boolean {
        // The trimmed key is both sent and stored, so a pasted " ABC " is saved as "ABC".
        val cleanKey = key.trim()
        Log.d("TradeNest", "Validating license for device: $deviceId")
        try {
            val request = LicenseRequest(key = cleanKey, deviceId = deviceId)
            
            // The same key and device id go out both as call parameters and inside the request
            // body.
            val response = api.validateLicense(key = cleanKey, deviceId = deviceId, request = request)
            
            Log.d("TradeNest", "License response success=${response.success}, status=${response.status}, bot=${response.effectiveBotName}")
            
            // Any one of three success signals counts: the boolean flag, or a status of "success"
            // or "valid".
            if (response.success || response.status == "success" || response.status == "valid") {
                prefs.edit().putString("license_key", cleanKey).apply()
                _licenseData.value = response
                return true
            } else {
                Log.e("TradeNest", "License invalid: ${response.message}")
                // A rejection or an exception leaves the previously stored key and licenseData
                // untouched.
                return false
            }
        } catch (e: Exception) {
            Log.e("TradeNest", "Exception during validation: ${e.message}", e)
            return false
        }
    }

    suspend fun connectMetaTrader(user: String, pass: String, server: String): Boolean {
        Log.d("TradeNest", "Connecting to MT5: $user, Server: $server")
        try {
            val response = mtApi.connect(user, pass, server)
            // The raw body text is the token; surrounding quotes are stripped, so a JSON string
            // body of "abc" becomes abc.
            val token = response.string().replace("\"", "").trim()
            Log.d("TradeNest", "MT5 Connection Token received")
            
            // A token is rejected when empty or when it contains "error" in any letter case, e.g.
            // "Error: bad login".
            if (token.isNotEmpty() && !token.contains("error", true)) {
                prefs.edit()
                    .putString("mt_token", token)
                    .putString("mt_login", user)
                    .remove("mt_pass")
                    .putString("mt_server", server)
                    .apply()
                
                // Failure to load the summary does not undo the connection; true is still returned
                // with mtAccount left as it was.
                try {
                    val summary = mtApi.getAccountSummary(token)
                    _mtAccount.value = summary
                    Log.d("TradeNest", "Account Summary loaded: ${summary.name}")
                } catch (e: Exception) {
                    Log.e("TradeNest", "Failed to load account summary after connect", e)
                }
                return true
            }
            // Reached only for a rejected token; control then falls through to return false.
            Log.e("TradeNest", "MT5 Token invalid: $token")
        } catch (e: Exception) {
            Log.e("TradeNest", "MetaTrader connection failed", e)
        }
        return false
    }

    /**
     * Does nothing when no key is stored; otherwise a successful re-validation refreshes
     * licenseData.
     */
    suspend fun syncLicense() {
        val key = getSavedLicenseKey() ?: return
        validateLicense(key)
    }

    /**
     * Does nothing without a stored token; unlike connectMetaTrader, a failed fetch clears
     * mtAccount to null so observers see no account.
     */
    suspend fun syncMTAccount() {
        val token = getMTToken() ?: return
        try {
            val summary = mtApi.getAccountSummary(token)
            _mtAccount.value = summary
        } catch (e: Exception) {
            Log.e("TradeNest", "Failed to sync MT account", e)
            _mtAccount.value = null
        }
    }

    fun saveProcessedSignalIds(ids: Set<Int>) {
        // SharedPreferences string sets hold only strings, so the ids are converted here and
        // parsed back in the getter.
        prefs.edit().putStringSet("processed_signals", ids.map { it.toString() }.toSet()).apply()
    }

    fun getProcessedSignalIds(): Set<Int> {
        // Entries that do not parse as integers are dropped, and a missing set gives an empty
        // result.
        return prefs.getStringSet("processed_signals", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    }

    fun sendNotification(title: String, message: String) {
        val channelId = "trade_signals_channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        
        // Notification channels exist only from API 26; creating a channel that already exists
        // does not duplicate it, so repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Trade Signals", NotificationManager.IMPORTANCE_HIGH)
            notificationManager?.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The id comes from the current time truncated to Int, so each notification gets its own
        // id instead of replacing the previous one, unless two calls fall in the same millisecond.
        notificationManager?.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        /**
         * Nothing in this class assigns this field; it stays null until a caller sets it.
         */
        var INSTANCE: AppRepository? = null
    }
}
