/*
 * Turns strings into MD5 hex keys and runs AES-GCM through BouncyCastle, returning Base64 text.
 * The session helpers chain these steps: deriveSessionKey hashes the SDK access token plus the
 * cached device UUID, the 32-character hex result becomes key bytes through toHex and HexToByte,
 * and the fixed salt string becomes the GCM associated data. All cipher methods share the static
 * MacBitSize. Cipher failures come back as the empty string, and failures in the session wrappers
 * come back as null.
 */
package com.welbelor.mocaa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class CryptoUtil {

    /**
     * Tag length in bits for every GCM call here. It is public and not final, so changing it
     * changes encrypt, paramEncrypt and decrypt together, and text sealed under one value does not
     * decrypt under another.
     */
    public static int MacBitSize = 128;

    public static String KeyGenerate(String str) {
        return KeyGenerate(str, "KEY_SALT_PLACEHOLDER");
    }

    /**
     * Hashes alternative followed by str, so the salt comes first. Returns the 16-byte MD5 digest
     * as 32 lowercase hex characters, or null when MD5 is unavailable.
     */
    public static String KeyGenerate(String str, String alternative) {
        byte[] md5Data;
        try {
            md5Data = (alternative + str).getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(md5Data);

            md5Data = messageDigest.digest();

            StringBuffer stringBuffer = new StringBuffer();
            // Adding 256 forces a three-digit hex number, and its leading 1 is then cut, which
            // zero-pads each byte. For example, 0x0A gives 266, then "10a", then "0a"; a byte of
            // -1 is masked to 255, giving 511, then "1ff", then "ff".
            for (int i = 0; i < md5Data.length; i++)
                stringBuffer.append(Integer.toString((md5Data[i] & 0xFF) + 256, 16).substring(1));
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses pairs of hex digits, so "0aff" becomes {0x0A, (byte) 0xFF}. The length must be even,
     * because an odd length makes charAt(i + 1) throw on the last digit.
     */
    public static byte[] HexToByte(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * The key depends on both the access token and the UUID, so encrypt and decrypt must see the
     * same pair for a round trip.
     */
    static String deriveSessionKey() {
        return KeyGenerate(MocaaSDK.getSdk().getConfig().getAccessToken() + MocaaDevice.getCachedUUID());
    }

    static String encryptWithSession(String plaintext) {
        try {
            String sKey = deriveSessionKey();
            // The KeyGenerate result holds only 0-9 and a-f, each one byte from 0x30 to 0x66, so
            // toHex writes two digits per byte. HexToByte then gives back those 32 ASCII bytes,
            // which form a 256-bit AES key.
            String keyHex = CryptoUtil.toHex(sKey.getBytes(Charset.forName("UTF-8")));
            String salt = "KEY_SALT_PLACEHOLDER";
            String saltHex = CryptoUtil.toHex(salt.getBytes(Charset.forName("UTF-8")));
            return CryptoUtil.encrypt(plaintext, CryptoUtil.HexToByte(keyHex), CryptoUtil.HexToByte(saltHex));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Form-encodes the text as UTF-8, so a space becomes + and "a&b" becomes "a%26b". On failure
     * it logs and returns the empty string.
     */
    static String urlEncodeUtf8(String plaintext) {
        String result = "";
        try {
            result = URLEncoder.encode(plaintext, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Writes each byte with Integer.toString in base 16, with no padding or separator, so 0x41
     * gives "41". HexToByte returns the same bytes only when every byte is between 0x10 and 0x7F.
     */
    public static String toHex(byte[] buf) {
        StringBuilder builder = new StringBuilder();
        for (byte b : buf) {
            builder.append(Integer.toString(b, 16));
        }
        return builder.toString();
    }

    public static String decrypt(String encryptedText, byte[] secret, byte[] aad) {
        try {
            byte[] cipherArray = Base64.decode(encryptedText, Base64.DEFAULT);

            GCMBlockCipher blockCipher = new GCMBlockCipher(new AESFastEngine());
            AEADParameters parameters =
                    new AEADParameters(new KeyParameter(secret), MacBitSize, aad, null);

            blockCipher.init(false, parameters);
            // When decrypting, getOutputSize is the input length minus the 16-byte tag, so 48
            // decoded bytes leave room for 32 plaintext bytes.
            byte[] plainTextBytes = new byte[blockCipher.getOutputSize(cipherArray.length)];
            int retLen = blockCipher.processBytes
                    (cipherArray, 0, cipherArray.length, plainTextBytes, 0);
            // doFinal checks the tag, and a mismatch throws InvalidCipherTextException. The catch
            // turns that into "", so "" covers bad Base64 as well as a wrong key or aad.
            blockCipher.doFinal(plainTextBytes, retLen);

            return new String(plainTextBytes, Charset.forName("UTF-8"));
        } catch (IllegalArgumentException
                | IllegalStateException
                | DataLengthException
                | InvalidCipherTextException e) {
            System.out.println(e.getMessage());
            return "";
        }
    }

    public static String encrypt(String plainText, byte[] secret, byte[] aad) {
        try {
            byte[] plainTextBytes = plainText.getBytes("UTF-8");

            GCMBlockCipher blockCipher = new GCMBlockCipher(new AESFastEngine());
            AEADParameters parameters =
                    new AEADParameters(new KeyParameter(secret), MacBitSize, aad, null);

            blockCipher.init(true, parameters);
            // getOutputSize adds the tag: 10 plaintext bytes need 10 + 128 / 8 = 26 bytes. doFinal
            // writes its part after the retLen bytes from processBytes.
            byte[] encryptedBytes = new byte[blockCipher.getOutputSize(plainTextBytes.length)];
            int retLen = blockCipher.processBytes
                    (plainTextBytes, 0, plainTextBytes.length, encryptedBytes, 0);
            blockCipher.doFinal(encryptedBytes, retLen);

            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (UnsupportedEncodingException
                | IllegalArgumentException
                | IllegalStateException
                | DataLengthException
                | InvalidCipherTextException e) {
            System.out.println(e.getMessage());
            return "";
        }
    }

    public static String paramEncrypt(String plainText, byte[] secret, byte[] aad) {
        try {
            byte[] plainTextBytes = plainText.getBytes("UTF-8");

            GCMBlockCipher blockCipher = new GCMBlockCipher(new AESFastEngine());
            AEADParameters parameters =
                    new AEADParameters(new KeyParameter(secret), MacBitSize, aad, null);

            blockCipher.init(true, parameters);
            byte[] encryptedBytes = new byte[blockCipher.getOutputSize(plainTextBytes.length)];
            int retLen = blockCipher.processBytes
                    (plainTextBytes, 0, plainTextBytes.length, encryptedBytes, 0);
            blockCipher.doFinal(encryptedBytes, retLen);

            // Same cipher steps as encrypt; only the encoding differs. URL_SAFE swaps + and / for
            // - and _, NO_WRAP drops line breaks and NO_PADDING drops the = fill, so 26 bytes give
            // 35 characters.
            return Base64.encodeToString(encryptedBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException
                | IllegalArgumentException
                | IllegalStateException
                | DataLengthException
                | InvalidCipherTextException e) {
            System.out.println(e.getMessage());
            return "";
        }
    }

    /**
     * Uses the same derived key and salt aad as encryptWithSession. A failed decrypt returns "",
     * while an exception during key setup returns null.
     */
    static String decryptWithSession(String ciphertext) {
        try {
            String sKey = deriveSessionKey();
            String keyHex = CryptoUtil.toHex(sKey.getBytes(Charset.forName("UTF-8")));
            String salt = "KEY_SALT_PLACEHOLDER";
            String saltHex = CryptoUtil.toHex(salt.getBytes(Charset.forName("UTF-8")));
            return CryptoUtil.decrypt(ciphertext, CryptoUtil.HexToByte(keyHex), CryptoUtil.HexToByte(saltHex));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
