package com.brariza.android.profiler;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Some utility methods to calculate hashes
 */
final class Hashes {
  private static String toHex(byte[] bytes) {
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while keeping
      // zero padding. Example: 0x0a becomes "10a", then "0a".
      hexString.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
    }
    return hexString.toString();
  }

  /**
   * Returns null instead of throwing if the digest cannot be computed. getBytes uses the platform
   * default charset.
   */
  static final String md5Hex(String s) {
    try {
      final MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(s.getBytes());
      return toHex(md5.digest());
    } catch (Exception e) {
      return null;
    }
  }

  static final String sha1Hex(byte[] s) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA1");
      md.update(s);
      return toHex(md.digest());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Base64.DEFAULT ends the output with a line break, and callers using this as a key get that
   * break too.
   */
  static final String sha1Base64(byte[] s) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA1");
      md.update(s);
      return Base64.encodeToString(md.digest(), Base64.DEFAULT);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Every failure, such as a null key or message, surfaces as SignatureException.
   */
  static String hmacSha1Hex(String message, String masterKey) throws SignatureException {
    try {
      SecretKeySpec key = new SecretKeySpec(masterKey.getBytes(), "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(key);
      return toHex(mac.doFinal(message.getBytes()));
    } catch (Exception e) {
      throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
    }
  }
}
