/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding under one fixed key,
 * carrying the ciphertext as Base64 text so that the output of encrypt can be passed straight to
 * decrypt. Both methods catch every exception and return an empty string instead.
 */
package com.milenor.www.mysafe.commonUtils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESECBHelper {

    /*
     * ECB加密一般分为两步： 提供一个密钥，决定选用哪种算法。 选择工作模式，提供填充数据的方法，最终指定Cipher，
     */
    private final static String KEY = "YOUR_AES_KEY_16B";// 密钥

    /**
     * encrypt你可以理解为加密。即发送方要发送的信息用加密技术将其内容隐蔽于密文中
     */
    public static String encrypt(String cleartext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, and the
            // method returns an empty string.
            byte[] raw = KEY.getBytes();// 转换密码为byte数组
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");// 生成密钥
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);// 加密时以此密钥加密
            // PKCS5 pads up to the next whole 16-byte block: 5 UTF-8 bytes become 16 cipher bytes,
            // and exactly 16 become 32.
            byte[] encrypted = cipher.doFinal(cleartext.getBytes("utf-8"));
            // 因为byte[]是一组比较大的数组，而且里面元素的值大部分都是负值（因为第一位是符号位），所以不直接将byte[]转换成String。这里将byte[]通过Base64编码转换成String
            String encryptedstr = Base64.encodeToString(encrypted,
                    Base64.DEFAULT).replaceAll("[\\s*\t\n\r]", "");
            // The regex removes the line breaks that Base64.DEFAULT inserts, so the result is one
            // line; 16 cipher bytes give 24 characters.
            return encryptedstr;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * decrypt解密，把密文还原为明文
     */
    public static String decrypt(String encrypted) {
        try {
            byte[] raw = KEY.getBytes("ASCII");
            // 指定一个特定的密钥
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // 设置密码器为解密模式，并用KEY作为密钥
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Base64.DEFAULT decoding accepts input with or without line breaks, so the
            // single-line output of encrypt decodes here.
            byte[] encrypted1 = Base64.decode(encrypted, Base64.DEFAULT);// 先用Base64解码再用密钥解密
            // A wrong key, bad padding or input whose length is not a multiple of 16 bytes throws
            // here, and the method returns an empty string.
            byte[] original = cipher.doFinal(encrypted1);
            String originalstr = new String(original, "utf-8");
            return originalstr;
        } catch (Exception ex) {
        }
        return "";
    }
}
