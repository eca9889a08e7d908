/*
 * Exposes an object's user metadata and its last-modified value as a Long.
 */
package com.talsatra.objects;

public interface StoredObjectMetadata {

  ObjectMetadata getObjectMetadata();

  Long getLastModified();

}
