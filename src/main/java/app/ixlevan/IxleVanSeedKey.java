/*
 * Pairs the two Base64 strings of one seed key: a public key that SeedEnvelopeDecoder uses to
 * check envelope signatures and an encryption key it uses to decrypt the payload. Values compare
 * by both strings, and toString prints neither, so logging a key or a config that holds one shows
 * no key material.
 */
package app.ixlevan;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IxleVanSeedKey {

    @NotNull
    public final String encryptionKeyBase64;

    @NotNull
    public final String publicKeyBase64;

    @NotNull
    public final String getEncryptionKeyBase64() {
        return this.encryptionKeyBase64;
    }

    @NotNull
    public final String getPublicKeyBase64() {
        return this.publicKeyBase64;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IxleVanSeedKey)) {
            return false;
        }
        IxleVanSeedKey other = (IxleVanSeedKey) o;
        if (!Intrinsics.areEqual(this.publicKeyBase64, other.publicKeyBase64)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.encryptionKeyBase64, other.encryptionKeyBase64)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines both strings in the same order as equals.
        return (this.publicKeyBase64.hashCode() * 31) + this.encryptionKeyBase64.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        return "IxleVanSeedKey(<redacted>)";
    }

    /**
     * No decoding or length check happens here; SeedEnvelopeDecoder rejects an envelope whose key
     * strings do not each decode to 32 bytes.
     */
    public IxleVanSeedKey(@NotNull String publicKeyBase64, @NotNull String encryptionKeyBase64) {
        Intrinsics.checkNotNullParameter(publicKeyBase64, "publicKeyBase64");
        Intrinsics.checkNotNullParameter(encryptionKeyBase64, "encryptionKeyBase64");
        this.publicKeyBase64 = publicKeyBase64;
        this.encryptionKeyBase64 = encryptionKeyBase64;
    }
}
