/*
 * Opens signed and encrypted seed envelopes for one product, using a map from key id to
 * IxleVanSeedKey. decryptSeed accepts raw JSON or Base64-wrapped JSON and checks format, alg,
 * tier, product, version and ttl. It then picks the key by kid and verifies an Ed25519 signature
 * over the header fields and ciphertext. Only after that does it decrypt with AES-256-GCM and
 * require the payload to repeat the header's tier, product, version and ttl. Any mismatch throws,
 * and no partial result is returned.
 */
package app.ixlevan;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeedEnvelopeDecoder {

    /**
     * Keyed by the envelope's kid field; an unknown kid stops decoding before any cryptography
     * runs.
     */
    @NotNull
    public final Map<String, IxleVanSeedKey> keys;

    @NotNull
    public final String product;

    public SeedEnvelopeDecoder(@NotNull String product, @NotNull Map<String, IxleVanSeedKey> keys) {
        Intrinsics.checkNotNullParameter(product, "product");
        Intrinsics.checkNotNullParameter(keys, "keys");
        this.product = product;
        this.keys = keys;
    }

    public final byte[] decodeBase64(String value) {
        // okio returns null for input that is not valid Base64, which is turned into
        // IllegalArgumentException here.
        okio.ByteString decoded = okio.ByteString.decodeBase64(value);
        if (decoded == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return decoded.toByteArray();
    }

    // Checks the envelope header and its Ed25519 signature, then decrypts the AES-GCM payload.
    @NotNull
    public final JSONObject decryptSeed(@NotNull String raw, @NotNull String tier) throws GeneralSecurityException, JSONException {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(tier, "tier");
        // Trimming first means leading whitespace before "{" does not send raw JSON down the
        // Base64 branch.
        String text = kotlin.text.StringsKt.trim((CharSequence) raw).toString();
        // Any text not starting with "{" is treated as Base64 of the UTF-8 JSON envelope.
        if (!StringsKt.startsWith(text, "{", false)) {
            byte[] decodedText = decodeBase64(text);
            text = new String(decodedText, Charsets.UTF_8);
        }
        JSONObject envelope = new JSONObject(text);
        if (Intrinsics.areEqual(envelope.getString("format"), "dp-seed-1")) {
            if (Intrinsics.areEqual(envelope.getString("alg"), "A256GCM+Ed25519")) {
                // Tier is matched against the caller's argument and product_code against this
                // decoder's product, so an envelope for another tier or product is rejected before
                // key lookup.
                if (Intrinsics.areEqual(envelope.getString("tier"), tier) && Intrinsics.areEqual(envelope.getString("product_code"), this.product)) {
                    long version = envelope.getLong("version");
                    long ttlSec = envelope.getLong("ttl_sec");
                    // Version must be 0 or more and ttl_sec 1..86400; for example, ttl_sec 86400
                    // passes and 86401 or 0 fail.
                    if (0 <= version && 1 <= ttlSec && ttlSec < 86401) {
                        String kid = envelope.getString("kid");
                        IxleVanSeedKey seedKey = this.keys.get(kid);
                        if (seedKey == null) {
                            throw new IllegalStateException(("Unknown seed kid=" + kid + "; republish the seed with the configured key").toString());
                        }
                        // Signed bytes are nine lines joined by "\n": format, alg, kid, tier,
                        // product, version, ttl, nonce, ciphertext. Tier and product come from
                        // this side, and version and ttl are written as decimals of the parsed
                        // numbers, so a version of 7 is signed as "7".
                        byte[] signedData = CollectionsKt.joinToString(kotlin.collections.CollectionsKt.listOf(new String[]{envelope.getString("format"), envelope.getString("alg"), envelope.getString("kid"), tier, this.product, String.valueOf(version), String.valueOf(ttlSec), envelope.getString("nonce"), envelope.getString("ciphertext")}), "\n", "", "", -1, "...", null).getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(signedData, "getBytes(...)");
                        String signatureText = envelope.getString("sig");
                        Intrinsics.checkNotNullExpressionValue(signatureText, "getString(...)");
                        byte[] signature = decodeBase64(signatureText);
                        byte[] publicKey = decodeBase64(seedKey.getPublicKeyBase64());
                        // An Ed25519 public key is 32 bytes and a signature 64 bytes; other
                        // lengths fail here rather than inside the verifier.
                        if (publicKey.length != 32 || signature.length != 64) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // verify throws GeneralSecurityException on a bad signature, so decryption
                        // below never runs on unverified data.
                        new com.google.crypto.tink.subtle.Ed25519Verify(publicKey).verify(signature, signedData);
                        String nonceText = envelope.getString("nonce");
                        Intrinsics.checkNotNullExpressionValue(nonceText, "getString(...)");
                        byte[] nonce = decodeBase64(nonceText);
                        String ciphertextText = envelope.getString("ciphertext");
                        Intrinsics.checkNotNullExpressionValue(ciphertextText, "getString(...)");
                        byte[] ciphertext = decodeBase64(ciphertextText);
                        byte[] encryptionKey = decodeBase64(seedKey.getEncryptionKeyBase64());
                        // Requires a 12-byte GCM nonce, a 32-byte AES-256 key and a ciphertext of
                        // at least 16 bytes, the size of the GCM tag alone.
                        if (nonce.length != 12 || encryptionKey.length != 32 || ciphertext.length < 16) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // Mode 2 is Cipher.DECRYPT_MODE; the 128-bit tag length matches the
                        // 16-byte minimum checked above, and doFinal throws when the tag does not
                        // verify.
                        cipher.init(2, new SecretKeySpec(encryptionKey, "AES"), new GCMParameterSpec(128, nonce));
                        byte[] plaintext = cipher.doFinal(ciphertext);
                        Intrinsics.checkNotNullExpressionValue(plaintext, "doFinal(...)");
                        JSONObject payload = new JSONObject(new String(plaintext, Charsets.UTF_8));
                        // The decrypted payload must repeat the header's tier, product, version
                        // and ttl, so a valid ciphertext cannot be paired with a header that
                        // claims other values.
                        if (Intrinsics.areEqual(payload.getString("tier"), tier) && Intrinsics.areEqual(payload.getString("product_code"), this.product) && payload.getLong("version") == version && payload.getLong("ttl_sec") == ttlSec) {
                            return payload;
                        }
                        // Every failed check in this method throws IllegalArgumentException with
                        // the same message, so the message alone does not show which check failed.
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                }
                throw new IllegalArgumentException("Failed requirement.");
            }
            throw new IllegalArgumentException("Failed requirement.");
        }
        throw new IllegalArgumentException("Failed requirement.");
    }
}
