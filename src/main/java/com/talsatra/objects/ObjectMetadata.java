/*
 * Mutable string map of user metadata, copied from a given map or empty.
 */
package com.talsatra.objects;

import java.util.HashMap;
import java.util.Map;

public class ObjectMetadata extends HashMap<String,String> {
  public ObjectMetadata(Map<String,String> userMetadata) {
    this();
    this.putAll(userMetadata);
  }

  public ObjectMetadata() { }
}
