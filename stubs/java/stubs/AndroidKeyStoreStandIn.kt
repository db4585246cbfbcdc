// Stand-in for the device's AndroidKeyStore, which Robolectric does not have.
// On a phone, the "AndroidKeyStore" JCA provider keeps the master key that androidx.security.crypto
// (MasterKeys.getOrCreate + EncryptedSharedPreferences, used by the app's SecureStore) asks for.
// Under Robolectric that provider is absent and Application.onCreate fails with
// "KeyStoreException: AndroidKeyStore not found". This file supplies a software provider under the
// same name: a KeyStore holding keys in memory and an AES KeyGenerator that accepts
// android.security.keystore.KeyGenParameterSpec and stores the key under the spec's alias.
// It is installed (fresh, so each test starts with an empty key store) before Robolectric creates the
// Application, through the TestEnvironmentLifecyclePlugin listed in
// stubs/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
// Test-only: it is not part of the app.
package stubs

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Robolectric plugin: puts a fresh "AndroidKeyStore" provider in place before each test's Application. */
class AndroidKeyStoreStandIn : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}

private class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    private val secretKeys = ConcurrentHashMap<String, Key>()

    init {
        putService(SpiService(this, "KeyStore", AndroidKeyStoreStandIn.NAME) { MemoryKeyStore(secretKeys) })
        putService(SpiService(this, "KeyGenerator", "AES") { AesKeyGenerator(secretKeys) })
    }
}

private class SpiService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
    Provider.Service(provider, type, algorithm, "stubs.$type$algorithm", null, null) {
    override fun newInstance(constructorParameter: Any?): Any = create()
}

/** Key entries only (no certificates); `load` and `store` have nothing to read or write. */
private class MemoryKeyStore(private val keys: MutableMap<String, Key>) : KeyStoreSpi() {
    private val created = Date()

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) created else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded keys are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are not supported")
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** AES keys from the JDK's generator, kept in the key store under the KeyGenParameterSpec's alias. */
private class AesKeyGenerator(private val keys: MutableMap<String, Key>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore key generation needs a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        require(params is KeyGenParameterSpec) { "expected KeyGenParameterSpec, got $params" }
        spec = params
        this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
        val generator = KeyGenerator.getInstance("AES")
        val size = if (spec.keySize > 0) spec.keySize else 256
        if (random != null) generator.init(size, random) else generator.init(size)
        return generator.generateKey().also { keys[spec.keystoreAlias] = it }
    }
}
