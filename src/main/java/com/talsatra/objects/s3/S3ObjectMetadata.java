/*
 * Wraps what S3 reports for one object version in the shared metadata interface, built either from
 * a HEAD response or from the user-metadata map and last-modified instant of a GET response.
 */
package com.talsatra.objects.s3;

import com.talsatra.objects.ObjectMetadata;
import com.talsatra.objects.StoredObjectMetadata;

import java.time.Instant;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * The user metadata and last-modified time that S3 reports for one version of an object.
 */
class S3ObjectMetadata implements StoredObjectMetadata {

  private final ObjectMetadata objectMetadata;
  private final Long lastModified;

  S3ObjectMetadata(HeadObjectResponse response) {
    this(response.metadata(), response.lastModified());
  }

  S3ObjectMetadata(Map<String, String> userMetadata, Instant lastModified) {
    this.objectMetadata = new ObjectMetadata(userMetadata);
    // Kept as epoch milliseconds, and lastModified must not be null or this throws.
    this.lastModified = lastModified.toEpochMilli();
  }

  @Override
  public ObjectMetadata getObjectMetadata() {
    return objectMetadata;
  }

  @Override
  public Long getLastModified() {
    return lastModified;
  }
}
