/*
 * Keeps the login token and user preferences in one EncryptedSharedPreferences file, with keys and
 * values encrypted under a MasterKeys master key. Each property reads its key with a fallback
 * default and writes through apply(), so writes finish asynchronously. isLoggedIn is derived from
 * the token. clearAll wipes the file but restores every preference except the token.
 */
package com.garletro.clone.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.garletro.clone.core.ApiConfig
import com.garletro.clone.core.ClientProfile

/**
 * 敏感数据存储：token（Authorization），走 AndroidKeyStore AES-GCM。
 */
class SecureStore(context: Context) {

    /**
     * The alias is fetched or created once for each SecureStore instance, and it must exist before
     * the encrypted prefs below can be opened.
     */
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "deepseek_secure_prefs",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            // Null removes the key, so the getter falls back to null; any other value, including a
            // blank one, is stored as given.
            if (value == null) prefs.edit().remove(KEY_TOKEN).apply()
            else prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    var defaultModelType: String
        get() = prefs.getString(KEY_MODEL, ApiConfig.MODEL_FLASH) ?: ApiConfig.MODEL_FLASH
        set(value) = prefs.edit().putString(KEY_MODEL, value).apply()

    var themeMode: String
        get() = prefs.getString(KEY_THEME, "system") ?: "system"
        set(value) = prefs.edit().putString(KEY_THEME, value).apply()

    var memoryEnabled: Boolean
        get() = prefs.getBoolean(KEY_MEMORY_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_MEMORY_ENABLED, value).apply()

    /**
     * Defaults to an empty JSON array string when no facts have been saved.
     */
    var memoryFactsJson: String
        get() = prefs.getString(KEY_MEMORY_FACTS, "[]") ?: "[]"
        set(value) = prefs.edit().putString(KEY_MEMORY_FACTS, value).apply()

    var compressionEnabled: Boolean
        get() = prefs.getBoolean(KEY_COMPRESSION_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_COMPRESSION_ENABLED, value).apply()

    var cotVisible: Boolean
        get() = prefs.getBoolean(KEY_COT_VISIBLE, true)
        set(value) = prefs.edit().putBoolean(KEY_COT_VISIBLE, value).apply()

    var isLoggedIn: Boolean
        get() = !token.isNullOrBlank()
        set(value) {
            // Setting true has no effect; only assigning a non-blank token makes this read true.
            if (!value) token = null
        }

    /** 返回使用默认参数的客户端配置 */
    fun currentProfile(): ClientProfile {
        // Reads no stored value and returns a fresh ClientProfile built from its default
        // arguments.
        return ClientProfile()
    }

    fun clearAll() {
        val theme = themeMode
        val memOn = memoryEnabled
        val memFacts = memoryFactsJson
        val compOn = compressionEnabled
        val cotOn = cotVisible
        val model = defaultModelType
        // The values were captured above before clear() so the setters below can write them back;
        // only the token stays removed.
        prefs.edit().clear().apply()
        themeMode = theme
        memoryEnabled = memOn
        memoryFactsJson = memFacts
        compressionEnabled = compOn
        cotVisible = cotOn
        defaultModelType = model
    }

    companion object {
        private const val KEY_TOKEN = "api_key"
        private const val KEY_MODEL = "default_model"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_MEMORY_ENABLED = "memory_enabled"
        private const val KEY_MEMORY_FACTS = "memory_facts"
        private const val KEY_COMPRESSION_ENABLED = "compression_enabled"
        private const val KEY_COT_VISIBLE = "cot_visible"
    }
}
