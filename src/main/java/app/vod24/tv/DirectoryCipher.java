/*
 * Decrypts and authenticates a directory blob laid out as an ASCII header, a 12-byte nonce, then
 * AES-GCM ciphertext with a 128-bit tag, and returns the plaintext.
 */
package app.vod24.tv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM opener for the encrypted directory. */
public final class DirectoryCipher {
    private static final byte[] HEADER =
            "TOKENPLAY-DIRECTORY-1\n".getBytes(StandardCharsets.US_ASCII);

    public static byte[] open(byte[] blob, byte[] key) throws Exception {
        // The minimum length covers the 12-byte nonce plus the 16-byte tag; the key must be
        // 256-bit.
        if (key.length != 32 || blob.length <= HEADER.length + 28 || blob.length > 65536
                || !Arrays.equals(HEADER, Arrays.copyOfRange(blob, 0, HEADER.length)))
            throw new SecurityException("Invalid directory");
        byte[] nonce = Arrays.copyOfRange(blob, HEADER.length, HEADER.length + 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        // The header is authenticated too, so any change to it makes doFinal throw.
        cipher.updateAAD(HEADER);
        return cipher.doFinal(blob, HEADER.length + 12, blob.length - HEADER.length - 12);
    }
}
