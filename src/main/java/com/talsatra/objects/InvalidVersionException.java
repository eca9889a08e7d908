/*
 * Checked exception reporting a version ID that a given key lacks.
 */
package com.talsatra.objects;

public class InvalidVersionException extends Exception {
  public InvalidVersionException(String key, String version) {
    super("The version " + version + " does not exist for key " + key);
  }
}
