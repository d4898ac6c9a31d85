/*
 * Stores string values in a private SharedPreferences file and encrypts each one with an AES-GCM
 * key kept in the Android Keystore under a fixed alias. setString writes Base64(IV), a semicolon,
 * then Base64(ciphertext with tag). getString splits on the semicolon and decrypts with that IV.
 * When the stored format does not fit, it returns the raw stored text, and when decryption fails
 * it returns the default. The key is created on the first encryption, and both public calls log
 * exceptions instead of throwing them.
 */
package com.brametra.wanflow.utils

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

object KeychainManager {
    private const val TAG = "KeychainManager"
    private const val PREFS_NAME = "WanFlowSecurePrefs"
    private const val KEY_ALIAS = "WanFlowKeyAlias"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Tag length in bits, used when rebuilding the GCM spec for decryption.
     */
    private const val GCM_TAG_LENGTH = 128
    /**
     * The standard Base64 alphabet has no semicolon, so it cleanly separates the IV from the
     * ciphertext.
     */
    private const val IV_SEPARATOR = ";"

    /**
     * 存储字符串数据
     */
    fun setString(context: Context, key: String, value: String) {
        try {
            // Empty values are stored as empty strings without touching the keystore, and
            // getString returns them as-is instead of the default.
            if (value.isEmpty()) {
                getSharedPreferences(context).edit().putString(key, "").apply()
                return
            }

            val cipher = getCipher(Cipher.ENCRYPT_MODE)
            // The cipher picks the IV during init; it is read back because decryption needs the
            // same bytes.
            val iv = cipher.iv
            val encryptedBytes = cipher.doFinal(value.toByteArray())
            
            val encryptedString = Base64.encodeToString(iv, Base64.NO_WRAP) + 
                                  IV_SEPARATOR + 
                                  Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
                                  
            getSharedPreferences(context).edit().putString(key, encryptedString).apply()
        } catch (e: Exception) {
            // Key generation, keystore and cipher errors all end here, and the value is then
            // written unencrypted, without the separator format.
            Log.e(TAG, "存储数据时出错: ${e.message}")
            // Fallback: store normally if encryption fails
            getSharedPreferences(context).edit().putString(key, value).apply()
        }
    }

    /**
     * 获取字符串数据
     */
    fun getString(context: Context, key: String, defaultValue: String): String {
        try {
            // An absent key returns defaultValue, while a present but empty entry returns the
            // empty string.
            val encryptedData = getSharedPreferences(context).getString(key, null) ?: return defaultValue
            if (encryptedData.isEmpty()) return encryptedData

            if (!encryptedData.contains(IV_SEPARATOR)) {
                // Plain text stored by the encryption fallback
                return encryptedData
            }

            val parts = encryptedData.split(IV_SEPARATOR)
            // Any other split count, such as text holding two semicolons, is returned verbatim.
            if (parts.size != 2) return encryptedData

            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encryptedBytes = Base64.decode(parts[1], Base64.NO_WRAP)

            val cipher = getCipher(Cipher.DECRYPT_MODE, iv)
            // doFinal checks the GCM tag, so altered data or a different key throws, and the catch
            // returns defaultValue.
            val decryptedBytes = cipher.doFinal(encryptedBytes)
            return String(decryptedBytes)
        } catch (e: Exception) {
            Log.e(TAG, "获取数据时出错: ${e.message}")
            // Decryption failed: return the default value
            return defaultValue
        }
    }

    private fun getCipher(mode: Int, iv: ByteArray? = null): Cipher {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // A keystore must be loaded before it can be queried; the Android Keystore takes null
        // since it has no file or password.
        keyStore.load(null)
        
        // The key is only created when encrypting; decrypting before any key exists fails at
        // getKey, and getString then returns the default.
        if (mode == Cipher.ENCRYPT_MODE && !keyStore.containsAlias(KEY_ALIAS)) {
            generateKey()
        }

        val secretKey = keyStore.getKey(KEY_ALIAS, null) as SecretKey
        val cipher = Cipher.getInstance(TRANSFORMATION)
        
        if (mode == Cipher.ENCRYPT_MODE) {
            // Initialising without a spec lets the keystore choose a fresh IV on every encryption.
            cipher.init(mode, secretKey)
        } else {
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(mode, secretKey, spec)
        }
        return cipher
    }

    private fun generateKey() {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is restricted to GCM without padding, matching TRANSFORMATION; a cipher using
        // another mode would be refused at init.
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        
        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps the file to this app, and every call opens the same file by name.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
