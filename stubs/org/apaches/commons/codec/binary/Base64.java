// Stand-in for org.apaches.commons.codec.binary.Base64, a renamed copy of Apache commons-codec that
// ships inside vendor jars: it hands on to org.apache.commons.codec.binary.Base64 (commons-codec
// 1.15). Output is standard Base64 without line breaks; decoding skips characters outside the
// alphabet.
package org.apaches.commons.codec.binary;

public class Base64 {

    public static byte[] encodeBase64(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(binaryData);
    }

    public static String encodeBase64String(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
    }

    public static byte[] decodeBase64(String base64String) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
    }
}
