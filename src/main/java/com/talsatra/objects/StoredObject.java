/*
 * Pairs a readable object body with its stored metadata.
 */
package com.talsatra.objects;

import java.io.InputStream;

public interface StoredObject {

  InputStream getObject();

  StoredObjectMetadata getMetadata();

}
