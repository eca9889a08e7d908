package com.talsatra.objects;

import com.adobe.testing.s3mock.S3MockApplication;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;

/**
 * Test harness: one in-process S3Mock per test JVM, standing in for Amazon S3 on loopback, with a
 * versioned bucket and a valid KMS key. ObjectStoreS3Client caches one S3Client per credentials
 * profile for the whole JVM, so every test shares this server.
 */
public final class S3MockServer {

  public static final String BUCKET = "test-bucket";
  public static final String KMS_KEY = "test-key";

  private static String endpoint;

  private S3MockServer() { }

  /**
   * @return A fresh, mutable client config for the shared server's bucket
   */
  public static synchronized Map<String, Object> config() {
    if (endpoint == null) {
      Map<String, Object> properties = new HashMap<>();
      properties.put(S3MockApplication.PROP_HTTP_PORT, "0");
      properties.put(S3MockApplication.PROP_HTTPS_PORT, "0");
      properties.put(S3MockApplication.PROP_INITIAL_BUCKETS, BUCKET);
      properties.put("com.adobe.testing.s3mock.store.validKmsKeys", "arn:aws:kms:us-east-1:1234567890:key/" + KMS_KEY);
      endpoint = "http://localhost:" + S3MockApplication.start(properties).getHttpPort();
      try (S3Client s3Client = S3Client.builder().endpointOverride(URI.create(endpoint)).forcePathStyle(true).build()) {
        s3Client.putBucketVersioning(request -> request.bucket(BUCKET)
            .versioningConfiguration(versioning -> versioning.status(BucketVersioningStatus.ENABLED)));
      }
    }
    Map<String, Object> config = new HashMap<>();
    config.put(ObjectStoreClientBuilder.OBJECT_STORE_TYPE_KEY, "S3");
    config.put("bucketName", BUCKET);
    config.put("endpoint", endpoint);
    config.put("enablePathStyleAccess", true);
    return config;
  }
}
