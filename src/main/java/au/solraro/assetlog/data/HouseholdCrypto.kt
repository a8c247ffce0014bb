package au.solraro.assetlog.data

import dev.whyoleg.cryptography.BinarySize.Companion.bytes
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.EC
import dev.whyoleg.cryptography.algorithms.ECDH
import dev.whyoleg.cryptography.algorithms.ECDSA
import dev.whyoleg.cryptography.algorithms.HKDF
import dev.whyoleg.cryptography.algorithms.HMAC
import dev.whyoleg.cryptography.algorithms.SHA256
import dev.whyoleg.cryptography.algorithms.AES.IvAuthenticatedCipher
import dev.whyoleg.cryptography.random.CryptographyRandom

/**
 * The cryptography a household needs, behind one small surface:
 *
 * - **ECDSA P-256** signs and verifies (`sign`/`verify`).
 * - **ECDH P-256** plus HKDF-SHA256 derives a shared key from a pair of agreement keys (`wrapKey`).
 * - **HMAC-SHA256** (`hmac`).
 * - **AES-GCM** seals and opens (`seal`/`open`); **SHA-256** hashes (`sha256`).
 *
 * @example Sign data, then verify it.
 * ```kotlin
 * val me = HouseholdCrypto.newSigningKey()
 * val sig = HouseholdCrypto.sign(me.privateKey, op)
 * HouseholdCrypto.verify(me.publicKey, op, sig)   // true
 * ```
 *
 * @example Two members derive the same key without sending it.
 * ```kotlin
 * val a = HouseholdCrypto.newAgreementKey()
 * val b = HouseholdCrypto.newAgreementKey()
 * val fromA = HouseholdCrypto.wrapKey(a.privateKey, b.publicKey, salt, info)
 * val fromB = HouseholdCrypto.wrapKey(b.privateKey, a.publicKey, salt, info)
 * // fromA contentEquals fromB
 * ```
 *
 * @example Seal and open with additional data.
 * ```kotlin
 * val sealed = HouseholdCrypto.seal(key, plaintext, aad)
 * HouseholdCrypto.open(key, sealed, aad).contentEquals(plaintext)  // true
 * ```
 */
object HouseholdCrypto {

    /**
     * A public/private key pair, both DER-encoded to bytes. The algorithm is implied by
     * which factory produced it, not stored.
     *
     * @property privateKey Secret half.
     * @property publicKey Public half.
     */
    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    // Size of the AES-GCM IV carried at the front of sealed bytes.
    private const val IV_SIZE = 12

    /**
     * A getter, so each call reads CryptographyProvider.Default again instead of keeping one.
     */
    private val provider: CryptographyProvider get() = CryptographyProvider.Default

    /** A fresh ECDSA P-256 signing key pair. */
    fun newSigningKey(): KeyPair {
        val algorithm = provider.get(ECDSA)
        // The private key is encoded as DER.Generic and the public key as DER. sign, verify and
        // wrapKey decode with these same formats, so changing one side breaks decoding.
        val key = algorithm.keyPairGenerator(EC.Curve.P256).generateKeyBlocking()
        return KeyPair(
            privateKey = key.privateKey.encodeToByteArrayBlocking(EC.PrivateKey.Format.DER.Generic),
            publicKey = key.publicKey.encodeToByteArrayBlocking(EC.PublicKey.Format.DER),
        )
    }

    /** A fresh ECDH P-256 agreement key pair. */
    fun newAgreementKey(): KeyPair {
        val algorithm = provider.get(ECDH)
        // Built with ECDH, not ECDSA, because wrapKey decodes these bytes through the ECDH
        // decoders.
        val key = algorithm.keyPairGenerator(EC.Curve.P256).generateKeyBlocking()
        return KeyPair(
            privateKey = key.privateKey.encodeToByteArrayBlocking(EC.PrivateKey.Format.DER.Generic),
            publicKey = key.publicKey.encodeToByteArrayBlocking(EC.PublicKey.Format.DER),
        )
    }

    /** Cryptographically random bytes of [size]. */
    fun random(size: Int): ByteArray = CryptographyRandom.Default.nextBytes(size)

    /** Signs [data] with an ECDSA P-256 [privateKey] (raw r‖s). */
    fun sign(privateKey: ByteArray, data: ByteArray): ByteArray =
        provider.get(ECDSA)
            .privateKeyDecoder(EC.Curve.P256)
            .decodeFromByteArrayBlocking(EC.PrivateKey.Format.DER.Generic, privateKey)
            .signatureGenerator(SHA256, ECDSA.SignatureFormat.RAW)
            .generateSignatureBlocking(data)

    /**
     * Whether [signature] over [data] was made by the matching P-256 private key, checked
     * against its [publicKey]. A malformed key or signature is treated as unverifiable
     * rather than thrown.
     */
    fun verify(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean = try {
        // RAW means the signature is the fixed-width r‖s pair that sign produces, not DER. A DER
        // signature will not verify here.
        provider.get(ECDSA)
            .publicKeyDecoder(EC.Curve.P256)
            .decodeFromByteArrayBlocking(EC.PublicKey.Format.DER, publicKey)
            .signatureVerifier(SHA256, ECDSA.SignatureFormat.RAW)
            .tryVerifySignatureBlocking(data, signature)
    } catch (e: Exception) {
        // A key that won't decode, or any other exception, gives false instead of propagating.
        false
    }

    /** HMAC-SHA256 of [data] under [key]. */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        provider.get(HMAC)
            .keyDecoder(SHA256)
            .decodeFromByteArrayBlocking(HMAC.Key.Format.RAW, key)
            .signatureGenerator()
            .generateSignatureBlocking(data)

    /** SHA-256 of [data]. */
    fun sha256(data: ByteArray): ByteArray = provider.get(SHA256).hasher().hashBlocking(data)

    /**
     * AES-GCM authenticated encryption. [aad] is authenticated but not encrypted.
     *
     * @param key The raw AES key.
     * @param plain The bytes to seal.
     * @param aad Authenticated-but-not-encrypted bytes.
     * @return The sealed bytes (IV ‖ ciphertext ‖ tag).
     */
    fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray =
        aes(key).encryptBlocking(plain, aad)

    /**
     * Opens [seal]ed bytes. Returns null if the key, [aad], or bytes don't
     * authenticate, or the data is too short to hold an IV and tag — never throws on
     * garbage.
     */
    fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? = try {
        // A 12-byte IV plus a 16-byte tag makes 28 bytes the shortest sealed input. Anything
        // shorter returns null without reaching the cipher.
        if (sealed.size < IV_SIZE + 16) {
            null
        } else {
            // encryptBlocking put the IV at the front, and decryptBlocking reads it back from
            // there. A wrong key or wrong aad fails authentication and throws, which the catch
            // below handles.
            aes(key).decryptBlocking(sealed, aad)
        }
    } catch (e: Exception) {
        // aes(key) runs inside the try, so a key of invalid length also ends here as null.
        null
    }

    /**
     * A key for a pair of agreement keys, via ECDH P-256 then HKDF-SHA256 with [salt]
     * and [info]. Both members compute this and land on the same bytes.
     *
     * @param myAgreePrivate This member's agreement private key.
     * @param theirAgreePublic The other member's agreement public key.
     * @param salt HKDF salt.
     * @param info HKDF info bytes (see [fields]).
     * @return A 32-byte key.
     */
    fun wrapKey(myAgreePrivate: ByteArray, theirAgreePublic: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val ecdh = provider.get(ECDH)
        val agreePrivate = ecdh.privateKeyDecoder(EC.Curve.P256)
            .decodeFromByteArrayBlocking(EC.PrivateKey.Format.DER.Generic, myAgreePrivate)
        val agreePublic = ecdh.publicKeyDecoder(EC.Curve.P256)
            .decodeFromByteArrayBlocking(EC.PublicKey.Format.DER, theirAgreePublic)
        // The raw ECDH secret is never returned. It is fed to HKDF, and both members must pass the
        // same salt and info or their 32-byte keys differ.
        val shared = agreePrivate.sharedSecretGenerator().generateSharedSecretToByteArrayBlocking(agreePublic)
        return provider.get(HKDF)
            .secretDerivation(SHA256, 32.bytes, salt, info)
            .deriveSecretToByteArrayBlocking(shared)
    }

    /** An AES-GCM cipher over the raw [key], with the default tag size. */
    private fun aes(key: ByteArray): IvAuthenticatedCipher =
        provider.get(AES.GCM).keyDecoder().decodeFromByteArrayBlocking(AES.Key.Format.RAW, key).cipher()

    /**
     * Length-prefix [parts] with a 4-byte big-endian length each, so no field boundary can
     * be re-drawn from within its own bytes.
     */
    fun fields(vararg parts: ByteArray): ByteArray {
        // Each part adds 4 + size bytes. For example, ("ab", "") gives 00 00 00 02 61 62 00 00 00
        // 00, which is 10 bytes. An empty part still leaves its prefix, so ("a", "") and ("a")
        // differ.
        var out = byteArrayOf()
        for (part in parts) out += part.size.toBytes() + part
        return out
    }

    /** [fields] over UTF-8 [parts]. */
    fun fields(vararg parts: String): ByteArray = fields(*parts.map { it.encodeToByteArray() }.toTypedArray())

    /**
     * This is big-endian, taking byte i from a shift of 24, 16, 8, then 0 bits. For example, 300
     * becomes 00 00 01 2C.
     */
    fun Int.toBytes(): ByteArray = ByteArray(4) { (this shr (24 - 8 * it)).toByte() }
}
