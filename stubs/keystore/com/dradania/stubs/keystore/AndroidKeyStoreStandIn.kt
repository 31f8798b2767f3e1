package com.dradania.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A stand-in for the device keystore ("AndroidKeyStore"), which Robolectric does not have and
 * AuthStore (EncryptedSharedPreferences with a MasterKey) needs at start. It keeps AES secret keys
 * in memory for the life of the process, so a new AppContainer finds the keys an earlier one made.
 * Keys are plain SecretKeySpec("AES"): the JVM's own providers do the AES/GCM cipher work. It
 * protects nothing and is for tests and the start only.
 *
 * Call install() before the application is created (AppContainer builds AuthStore in
 * DradaniaApplication.onCreate), e.g. from a @BeforeClass method of a Robolectric test.
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    internal class Entry(val key: SecretKey, val created: Date)

    internal val keys = ConcurrentHashMap<String, Entry>()

    /**
     * Adds the provider once per process. Security is shared by every Robolectric sandbox, so the
     * first one installed stays (with its keys); it reads KeyGenParameterSpec by reflection and so
     * serves any sandbox's class loader.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }
}

class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "Stand-in for the device keystore") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

/** KeyStore.getInstance("AndroidKeyStore"): the in-memory secret keys, looked up by alias. */
class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("The stand-in keystore is not stored")

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        if (key !is SecretKey) throw KeyStoreException("Only secret keys are kept")
        keys[alias] = AndroidKeyStoreStandIn.Entry(key, Date())
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("Only secret keys are kept")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("Only secret keys are kept")

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false
}

/**
 * KeyGenerator.getInstance("AES", "AndroidKeyStore") initialised with an
 * android.security.keystore.KeyGenParameterSpec: the new key is kept under its keystoreAlias,
 * keySize bits (256 when unset).
 */
class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256
    private var random: SecureRandom? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
        }
        val specAlias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        val specSize = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        val size = if (specSize > 0) specSize else 256
        if (size != 128 && size != 192 && size != 256) {
            throw InvalidAlgorithmParameterException("Unsupported AES key size: $size")
        }
        alias = specAlias
        keySize = size
        this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is needed")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is needed")

    override fun engineGenerateKey(): SecretKey {
        val alias = alias ?: throw IllegalStateException("Not initialised")
        val bytes = ByteArray(keySize / 8)
        (random ?: SecureRandom()).nextBytes(bytes)
        val key = SecretKeySpec(bytes, "AES")
        AndroidKeyStoreStandIn.keys[alias] = AndroidKeyStoreStandIn.Entry(key, Date())
        return key
    }
}
