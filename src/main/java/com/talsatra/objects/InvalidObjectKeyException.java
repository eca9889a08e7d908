package com.talsatra.objects;

/**
 * Checked, so every caller of copyObject or moveObject must handle a missing source key.
 */
public class InvalidObjectKeyException extends Exception {
  public InvalidObjectKeyException(String key, String message) {
    super(message);
  }
}
