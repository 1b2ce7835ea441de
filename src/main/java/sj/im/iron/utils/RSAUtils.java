/*
 * Wraps RSA with PKCS#1 v1.5 padding for raw bytes and for Base64 text. encrypt and decrypt accept
 * any Key. The Base64 pair chains them through Commons Codec. The one-argument encrypt uses the
 * public key that getPublicKey rebuilds from RSA_PUBLIC, which can be overridden by the
 * iron.rsa.publicKey system property.
 */
package sj.im.iron.utils;

import java.io.File;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA算法加密/解密工具类
 */
public class RSAUtils {

    // 公钥（Base64编码）
    public static final String RSA_PUBLIC = System.getProperty("iron.rsa.publicKey", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCK1OnZXDdsf4GypRIZQjYySvFOI9zPEecBXEP2kKrQkm0UAV9FgJfuwvybo9JfsiCn7zYDa83CzQl8/Y79UstwRRJwQrLCP8qMLIad6fU8QQA2uXby8Ep/SXbREoXypsNBj/H/9dbMXqSlr1TZddOvdfM0FbzxL0KVOVHxGct4pwIDAQAB");

    /**
     * RSA加密
     *
     * @param key       密钥 有私钥和公钥之分
     * @param srcBytes  待加密数据
     */
    public static byte[] encrypt(Key key, byte[] srcBytes) throws Exception {
        // For a k-byte key the padding takes 11 bytes, so one call accepts at most k-11 input
        // bytes, for example 117 with a 128-byte (1024-bit) key.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        // PKCS#1 v1.5 encryption adds random padding, so the same input gives a different
        // ciphertext on each call.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return  cipher.doFinal(srcBytes);

    }

    /**
     * RSA解密
     */
    public static byte[] decrypt(Key key, byte[] srcBytes) throws Exception {
        // The input must be exactly one key-length block; the output is the original bytes with
        // the padding stripped.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(srcBytes);
    }

    /**
     * RSA加密并base64编码
     */
    public static String encodeBase64(Key key, byte[] srcBytes) throws Exception {
        return Base64.encodeBase64String(encrypt(key, srcBytes));
    }

    /**
     * base64解码并RSA解密
     */
    public static byte[] decodeBase64(Key key, String base64String)throws Exception {
        return decrypt(key, Base64.decodeBase64(base64String));

    }

    /**
     * 初始化密钥对
     */
    public static void initKeyPair() {
        File priFile = new File("keystore/iron-private.keystore");//私钥文件
        File pubFile = new File("keystore/iron-public.keystore");//公钥文件
        if (!priFile.exists()){
            try {
                final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                keyPairGenerator.initialize(1024, new SecureRandom());
                final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
            }
        }
    }

    /**
     * Decodes RSA_PUBLIC from Base64 and reads it as an X.509 SubjectPublicKeyInfo; any failure is
     * swallowed and null is returned.
     */
    public static PublicKey getPublicKey(){
        PublicKey publicKey = null;
        try {
            byte[] buffer = Base64.decodeBase64(RSA_PUBLIC);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            publicKey = keyFactory.generatePublic(keySpec);
        }catch (Exception e){}
        return publicKey;
    }

    /**
     * Encrypts with the built-in public key; if getPublicKey returned null, cipher.init rejects it
     * and the exception reaches the caller.
     */
    public static byte[] encrypt(byte[] data) throws Exception{
        return encrypt(getPublicKey(), data);
    }
}
