package com.evnelix.plugdj.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
    private static SecretKeySpec createKeySpec(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] bytes = key.getBytes("UTF-8");
        sha256.update(bytes, 0, bytes.length);

        // The 32-byte SHA-256 digest of the key text is the AES key.
        return new SecretKeySpec(sha256.digest(), "AES");
    }

    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Instantiate the cipher
        return Cipher.getInstance("AES/ECB/PKCS5Padding");
    }

    /**
     * Encrypt text
     *
     * @param secret  Secret key
     * @param message Message to encrypt
     * @return Encrypted message
     */
    private static byte[] encrypt(final SecretKeySpec secret, final byte[] message) throws InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        Cipher cipher = createCipher();
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        return cipher.doFinal(message);
    }

    /**
     * Encrypt String to String
     * <p/>
     * The message is encoded as UTF-8, encrypted with AES and the encoded result is returned as a UTF-8 string.
     *
     * @param message See {@link #encrypt(javax.crypto.spec.SecretKeySpec, byte[])}
     * @param secret  Secret key
     * @return The encrypted message as a string
     */
    public static String encryptString(final String message, final String secret) throws UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException
    {
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(encrypt(createKeySpec(secret),
                        message.getBytes("UTF-8"))), "UTF-8"
        );
    }
}
