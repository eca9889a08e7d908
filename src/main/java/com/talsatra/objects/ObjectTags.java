/*
 * Mutable string map of object tags, copied from a given map or empty.
 */
package com.talsatra.objects;

import java.util.HashMap;
import java.util.Map;

public class ObjectTags extends HashMap<String, String> {
  public ObjectTags(Map<String, String> tags) {
    this();
    this.putAll(tags);
  }

  public ObjectTags() { }
}
