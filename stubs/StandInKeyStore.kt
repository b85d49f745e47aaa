// Stand-in for the Android Keystore, which Robolectric does not have: a security provider named
// "AndroidKeyStore" that generates AES keys from a KeyGenParameterSpec and keeps them in memory
// for the life of the process. Not part of the app.
package hr.norrelia.simplebitlockerreader.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object StandInKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    private fun readResolve(): Any = StandInKeyStore
    internal val secretKeys = HashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secretKeys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(secretKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in secretKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialised")
            val bits = if (s.keySize > 0) s.keySize else 256
            // Only the spec's alias and key size are used; purposes, block modes and
            // user-authentication requirements are ignored, whereas the Android Keystore enforces
            // them. The key is a plain SecretKeySpec whose getEncoded gives its bytes, unlike
            // Keystore keys, which do not expose their material, and it lasts only as long as the
            // process.
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { secretKeys[s.keystoreAlias] = it }
        }
    }
}
