/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as lowercase hex.
 */
package jp.zenvanex.omotenashi;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ハッシュ値の計算。
 */
final class Hash {

    private Hash() {
    }

    /**
     * 文字列の MD5 を小文字の16進文字列で返す。
     *
     * @param str 対象の文字列
     * @return MD5 の16進表記
     */
    public static String string2MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as ff and 10
                // prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms must support MD5 and UTF-8, so these checked exceptions are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
