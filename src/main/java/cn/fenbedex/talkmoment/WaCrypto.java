package cn.fenbedex.talkmoment;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and signing of the requests that carry account data: the body goes as
 * {"data": aesEncode(json), "sign": encryptByPublicKey(payload)}. The keys are settings shared with
 * the server, read from wa_crypto.properties.
 */
public class WaCrypto {
    private static Properties keys;

    private static synchronized String key(String name) {
        if (keys == null) {
            Properties properties = new Properties();
            try (InputStream in = WaCrypto.class.getClassLoader().getResourceAsStream("wa_crypto.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            keys = properties;
        }
        return keys.getProperty(name, "");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text, or "" if it cannot be computed.
     */
    public static String toMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * AES/CBC/PKCS5Padding with the shared key and IV, as Base64 without line breaks; null on
     * failure.
     */
    public static String aesEncode(Context context, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key("aes_key").getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(key("aes_iv").getBytes("UTF-8")));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RSA/ECB/PKCS1Padding with the shared public key, as Base64 without line breaks; null on
     * failure.
     */
    public static String encryptByPublicKey(byte[] data) {
        try {
            byte[] encoded = Base64.decode(key("rsa_public_key"), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
