/*
 * Holds an input stream together with the metadata and tags to write with it. The shorter
 * constructors fill any missing part with a new empty map, and all of them delegate to the full
 * constructor, which rejects nulls.
 */
package com.talsatra.objects;

import java.io.InputStream;
import java.util.Objects;

public class UploadObject {

  private final ObjectMetadata metadata;
  private final ObjectTags tags;
  private final InputStream object;

  public UploadObject(InputStream object) {
    this(new ObjectTags(), object);
  }

  public UploadObject(ObjectTags tags, InputStream object) {
    this(new ObjectMetadata(), tags, object);
  }

  public UploadObject(ObjectMetadata metadata, InputStream object) {
    this(metadata, new ObjectTags(), object);
  }

  /**
   * Each argument is kept as given rather than copied, so later changes to the maps show through
   * the getters.
   */
  public UploadObject(ObjectMetadata metadata, ObjectTags tags, InputStream object) {
    this.tags = Objects.requireNonNull(tags);
    this.object = Objects.requireNonNull(object);
    this.metadata = Objects.requireNonNull(metadata);
  }

  public InputStream getObject() {
    return object;
  }

  public ObjectTags getTags() {
    return tags;
  }

  public ObjectMetadata getMetadata() {
    return metadata;
  }
}
