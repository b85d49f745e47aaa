/*
 * Keeps one secret per name, encrypted with AES-GCM under a single Android Keystore key, in
 * private shared preferences as Base64 of the IV followed by the ciphertext. save() creates the
 * key on first use. load() only looks the key up and answers null when the entry, the key or the
 * decryption fails. forgetAll() clears every entry and deletes the key.
 */
package hr.norrelia.simplebitlockerreader

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Secrets remembered on this phone, one per drive volume, each encrypted with AES-GCM under a key
 * of the Android Keystore; only the IV and the ciphertext are stored.
 */
class RememberedPasswords(context: Context) {
    private val prefs = context.getSharedPreferences("remembered", Context.MODE_PRIVATE)

    private fun keyStore() = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    /**
     * With create false a missing key gives null so load() can stop early; with create true one
     * AES key for GCM without padding is generated under KEY_ALIAS.
     */
    private fun key(create: Boolean): SecretKey? {
        (keyStore().getKey(KEY_ALIAS, null) as SecretKey?)?.let { return it }
        if (!create) return null
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE).apply {
            init(KeyGenParameterSpec.Builder(KEY_ALIAS, purposes)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
        }.generateKey()
    }

    fun names(): List<String> = prefs.all.keys.sorted()

    fun save(name: String, secret: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key(true)) }
        // The Keystore picks a random 12-byte IV at init and doFinal appends the 16-byte tag;
        // putting the IV first lets load() split the bytes again.
        val sealed = cipher.iv + cipher.doFinal(secret.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(name, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
    }

    /** The secret remembered for [name], or null when there is none or it can no longer be read. */
    fun load(name: String): String? {
        val sealed = Base64.decode(prefs.getString(name, null) ?: return null, Base64.NO_WRAP)
        val key = key(false) ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The first IV_SIZE bytes are the IV; the 128-bit tag length matches the tag save()
            // appended.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, IV_SIZE))
            String(cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            // A changed ciphertext or a key the Keystore no longer accepts both end here as null.
            null
        }
    }

    fun forgetAll() {
        prefs.edit().clear().apply()
        // Once the key is deleted, old ciphertexts can no longer be decrypted; the next save()
        // generates a new key.
        keyStore().deleteEntry(KEY_ALIAS)
    }

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "remembered-passwords"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
