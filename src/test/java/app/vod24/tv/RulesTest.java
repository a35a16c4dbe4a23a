/*
 * Unit-tests the pure helpers with no Android runtime: IntroGeometry's scaling and easing,
 * DirectoryTrust's signature check, origin rules, ordered probing, hex and freshness window, and
 * DirectoryCipher's framing of an AES-GCM blob. Keys, signatures and sealed blobs are made in the
 * test with the JDK's own RSA and AES-GCM, so each expected result is exact.
 */
package app.vod24.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The pure rules the app rests on: intro geometry, directory trust and the directory cipher. */
public final class RulesTest {
    @Test
    public void introFitsTheCanvasIntoAnyScreen() {
        // For 1920×1080 at density 2 the 1000-wide design scales to 1688×950, centred at (116, 65)
        // since (1920 − 1688) / 2 = 116 and (1080 − 950) / 2 = 65; x(100) = 116 + 100 × 1.688 =
        // 284.8, rounded to 285.
        IntroGeometry.Layout tv = IntroGeometry.compute(1920, 1080, 2f);
        assertEquals(1000, tv.designWidth);
        assertEquals(1688, tv.contentWidth);
        assertEquals(950, tv.contentHeight);
        assertEquals(116, tv.contentLeft);
        assertEquals(65, tv.contentTop);
        assertEquals(285, tv.x(100));
        IntroGeometry.Layout phone = IntroGeometry.compute(1080, 1920, 3f);
        assertEquals(600, phone.designWidth);
        // Inset 64.8: scale = (1080 - 129.6) / 600.
        assertEquals(950.4f / 600, phone.scale, 1e-4);
        // The phone's content is centred vertically, whatever its computed height.
        assertEquals((1920 - phone.contentHeight) / 2, phone.contentTop);
        // A zero-width screen collapses content and scale to zero, and size of a negative length
        // comes out 0.
        IntroGeometry.Layout none = IntroGeometry.compute(0, 720, 1f);
        assertEquals(0, none.contentWidth);
        assertEquals(0f, none.scale, 0f);
        assertEquals(0, none.size(-5));
        // smooth(1, 2, t) is 0 at or below 1, 1 at or above 2, and 0.5 at the midpoint 1.5.
        assertEquals(0f, IntroGeometry.smooth(1f, 2f, 0f), 0f);
        assertEquals(0.5f, IntroGeometry.smooth(1f, 2f, 1.5f), 1e-6);
        assertEquals(1f, IntroGeometry.smooth(1f, 2f, 9f), 0f);
        assertEquals(138f, IntroGeometry.playX(1.72f), 1e-4);
        assertEquals(514f, IntroGeometry.playX(3.32f), 1e-4);
    }

    @Test
    public void directorySignatureIsCheckedWithTheServiceKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair service = generator.generateKeyPair();
        byte[] payload = "{\"sequence\":7}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(service.getPrivate());
        signer.update(payload);
        byte[] signature = signer.sign();
        byte[] key = service.getPublic().getEncoded();
        assertTrue(DirectoryTrust.verify(payload, signature, key));
        assertFalse(DirectoryTrust.verify("{\"sequence\":8}".getBytes(StandardCharsets.UTF_8), signature, key));
        assertFalse(DirectoryTrust.verify(payload, signature, generator.generateKeyPair().getPublic().getEncoded()));
        assertFalse(DirectoryTrust.verify(payload, signature, new byte[] {1, 2}));
    }

    @Test
    public void originsAreBareHttpsHosts() {
        assertEquals("https://vod.example", DirectoryTrust.origin("https://VOD.example/"));
        assertEquals("https://vod.example", DirectoryTrust.origin("https://vod.example:443"));
        assertEquals("https://127.0.0.2:8443", DirectoryTrust.origin("https://127.0.0.2:8443"));
        for (String refused : new String[] {"http://vod.example", "https://user@vod.example",
                "https://vod.example/tv/", "https://vod.example/?a=1", "https://vod.example/#x",
                "https://localhost", "https://127.0.0.1", "https://[::1]", "https://vod.example:0",
                "https://vod.example:70000", "https://vod%2eexample", "https://", "no origin", ""})
            assertNull(refused, DirectoryTrust.origin(refused));
    }

    @Test
    public void firstReachableKeepsOrderAndStopsAtTheFirstHit() {
        List<String> probed = new ArrayList<>();
        String found = DirectoryTrust.firstReachable(
                List.of("http://a.example", "https://b.example", "https://c.example", "https://d.example"),
                url -> probed.add(url) && !url.contains("b."));
        assertEquals("https://c.example", found);
        assertEquals(List.of("https://b.example", "https://c.example"), probed);
        assertNull(DirectoryTrust.firstReachable(List.of("https://b.example"), url -> false));
        // Each byte becomes two lowercase hex digits: 0 → 00, −1 → ff, 127 → 7f.
        assertEquals("00ff7f", DirectoryTrust.hex(new byte[] {0, -1, 127}));
    }

    @Test
    public void freshnessBoundsIssueExpiryAndSequence() {
        // With now = 1,000,000: an issue time up to 300 s ahead passes and 301 fails; an expiry
        // equal to now fails; the third argument must reach the fourth (5 vs 5 passes, 4 vs 5
        // fails) and 0 vs 0 fails; an expiry month = 2,678,400 s out passes, one second more
        // fails.
        long now = 1_000_000;
        long month = 31 * 24 * 60 * 60;
        assertTrue(DirectoryTrust.fresh(now, now + 60, 5, 5, now));
        assertTrue(DirectoryTrust.fresh(now + 300, now + 600, 1, 0, now));
        assertFalse(DirectoryTrust.fresh(now + 301, now + 600, 1, 0, now));
        assertFalse(DirectoryTrust.fresh(now - 60, now, 1, 0, now));
        assertFalse(DirectoryTrust.fresh(now, now + 60, 4, 5, now));
        assertFalse(DirectoryTrust.fresh(now, now + 60, 0, 0, now));
        assertTrue(DirectoryTrust.fresh(now, now + month, 1, 0, now));
        assertFalse(DirectoryTrust.fresh(now, now + month + 1, 1, 0, now));
    }

    @Test
    public void directoryCipherOpensOnlyAnIntactBlob() throws Exception {
        byte[] key = new byte[32];
        key[0] = 9;
        byte[] header = "TOKENPLAY-DIRECTORY-1\n".getBytes(StandardCharsets.US_ASCII);
        byte[] nonce = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(header);
        byte[] sealed = cipher.doFinal("directory".getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[header.length + 12 + sealed.length];
        System.arraycopy(header, 0, blob, 0, header.length);
        System.arraycopy(sealed, 0, blob, header.length + 12, sealed.length);
        assertArrayEquals("directory".getBytes(StandardCharsets.UTF_8), DirectoryCipher.open(blob, key));
        byte[] otherHeader = blob.clone();
        otherHeader[0] = 'X';
        // A changed header is refused with SecurityException before any decryption.
        assertThrows(SecurityException.class, () -> DirectoryCipher.open(otherHeader, key));
        byte[] changed = blob.clone();
        // Flipping the tag's last bit fails GCM authentication.
        changed[blob.length - 1] ^= 1;
        assertThrows(Exception.class, () -> DirectoryCipher.open(changed, key));
        // A blob holding only header, nonce and a 16-byte tag, i.e. an empty payload, is refused.
        assertThrows(SecurityException.class,
                () -> DirectoryCipher.open(java.util.Arrays.copyOf(blob, header.length + 28), key));
        byte[] wrong = key.clone();
        wrong[0] = 8;
        assertThrows(Exception.class, () -> DirectoryCipher.open(blob, wrong));
        // A 16-byte key is refused with SecurityException, while the 32-byte key differing in one
        // byte fails authentication.
        assertThrows(SecurityException.class, () -> DirectoryCipher.open(blob, new byte[16]));
    }
}
