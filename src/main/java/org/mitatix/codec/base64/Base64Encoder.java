package org.mitatix.codec.base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text of a string, as HTTP Basic credentials carry it.
 */
public class Base64Encoder {
  private String text;

  public Base64Encoder(String text) {
    this.text = text;
  }

  public String processString() {
    try {
      // Bytes are taken as UTF-8, which every JVM supports; a null text throws
      // NullPointerException.
      return java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
