/*
 * Checks that EmojiConverter.replaceEmoticons turns only whole emoticon tokens into emoji, and
 * that AesCipher.encryptString produces Base64 text which the JDK's own AES/ECB/PKCS5Padding
 * cipher decrypts when keyed with the SHA-256 of the key string.
 */
package com.evnelix.plugdj.utils;

import static org.junit.Assert.assertEquals;

import com.evnelix.plugdj.api.other.EmojiConverter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Emoticons in chat text, and the encrypted signup payload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextAndCipherTest {

    @Test
    public void wholeEmoticonTokensBecomeEmoji() {
        assertEquals("hi \uD83D\uDE0A there", EmojiConverter.replaceEmoticons("hi :) there"));
        // Here ":)" sits inside a longer token, so it is left as written.
        assertEquals("see http://x.y/:)a", EmojiConverter.replaceEmoticons("see http://x.y/:)a"));
        assertEquals("plain words", EmojiConverter.replaceEmoticons("plain words"));
        // A token that is the whole string is replaced as well.
        assertEquals("\uD83D\uDE01", EmojiConverter.replaceEmoticons("XD"));
    }

    @Test
    public void theSignupPayloadDecryptsWithTheSha256OfTheKey() throws Exception {
        String json = "{\"username\":\"Android\",\"email\":\"a@b.c\",\"password\":\"secret1\"}";
        String sent = AesCipher.encryptString(json, "shared-key");

        // SHA-256 gives 32 bytes, so the key here is a 256-bit AES key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("shared-key".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The payload is decrypted independently of AesCipher, so this test pins the exact format
        // that is sent.
        assertEquals(json, new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
    }
}
