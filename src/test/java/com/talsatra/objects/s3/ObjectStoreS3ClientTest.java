/*
 * Exercises ObjectStoreS3Client end to end against the shared S3Mock: round trips with and without
 * compression, defaults merged under per-put values, KMS and storage class, multipart upload,
 * versions, delete, copy, move and listing. Each test builds its client through
 * ObjectStoreClientBuilder with its own siteId, and the raw S3 keys checked show objects stored
 * under that siteId as a prefix, so tests sharing one bucket keep to separate key ranges.
 */
package com.talsatra.objects.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.objects.InvalidObjectKeyException;
import com.talsatra.objects.ObjectMetadata;
import com.talsatra.objects.ObjectStoreClient;
import com.talsatra.objects.ObjectStoreClientBuilder;
import com.talsatra.objects.ObjectTags;
import com.talsatra.objects.S3MockServer;
import com.talsatra.objects.UploadObject;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

class ObjectStoreS3ClientTest {

  /**
   * Starts from the shared server's config and lets settings add or override entries such as
   * enableUploadCompression or kmsKey.
   */
  private static ObjectStoreClient client(String siteId, Map<String, Object> settings) {
    Map<String, Object> config = S3MockServer.config();
    config.putAll(settings);
    return new ObjectStoreClientBuilder(config, siteId).build();
  }

  private static void put(ObjectStoreClient client, String key, byte[] bytes) throws Exception {
    client.putObject(key, new UploadObject(new ByteArrayInputStream(bytes)));
  }

  private static byte[] get(ObjectStoreClient client, String key) throws Exception {
    return client.getObject(key).getObject().readAllBytes();
  }

  @Test
  void putThenGetReturnsSameBytesWithAndWithoutCompression() throws Exception {
    // The two passes use different siteIds, so the compressed and uncompressed objects do not
    // overwrite each other.
    for (boolean compression : new boolean[] {true, false}) {
      ObjectStoreClient client = client("roundTrip" + compression, Map.of("enableUploadCompression", compression));
      put(client, "a.txt", "hello".getBytes());
      // An empty stream still becomes an object, read back as zero bytes.
      put(client, "empty", new byte[0]);

      assertArrayEquals("hello".getBytes(), get(client, "a.txt"));
      assertArrayEquals(new byte[0], get(client, "empty"));
    }
  }

  @Test
  void putMergesDefaultsAndSendsKmsKeyAndStorageClass() throws Exception {
    ObjectStoreS3Client client = (ObjectStoreS3Client) new ObjectStoreClientBuilder(S3MockServer.config(), "defaults")
        .withDefaultTags(new ObjectTags(Map.of("team", "core", "env", "dev")))
        .withDefaultMetadata(new ObjectMetadata(Map.of("owner", "ops", "kind", "report")))
        .build();
    // Reuses the siteId defaults, so b.txt is stored at defaults/b.txt, the key the head request
    // below reads directly.
    ObjectStoreS3Client kmsClient = (ObjectStoreS3Client) client("defaults",
        Map.of("kmsKey", S3MockServer.KMS_KEY, "defaultStorageClass", "STANDARD_IA"));

    // Per-put values win key by key: kind draft replaces report and env prod replaces dev, while
    // owner and team come from the defaults.
    client.putObject("a.txt", new UploadObject(new ObjectMetadata(Map.of("kind", "draft")),
        new ObjectTags(Map.of("env", "prod")), new ByteArrayInputStream("a".getBytes())));
    put(kmsClient, "b.txt", "b".getBytes());

    assertEquals(Map.of("team", "core", "env", "prod"), client.getTags("a.txt"));
    assertEquals(Map.of("owner", "ops", "kind", "draft"), client.getObjectMetadata("a.txt").getObjectMetadata());
    // Goes to the raw S3 response, since the client's metadata carries only user metadata and
    // last-modified time, not encryption or storage class.
    HeadObjectResponse head = kmsClient.getS3Client().headObject(request -> request.bucket(S3MockServer.BUCKET).key("defaults/b.txt"));
    assertEquals(ServerSideEncryption.AWS_KMS, head.serverSideEncryption());
    // The configured key id is an ARN ending in the key name, so only the suffix is compared.
    assertTrue(head.ssekmsKeyId().endsWith(S3MockServer.KMS_KEY));
    assertEquals("STANDARD_IA", head.storageClassAsString());
  }

  @Test
  void multipartPutRoundTrips() throws Exception {
    ObjectStoreS3Client client = (ObjectStoreS3Client) client("multipart",
        Map.of("enableUploadCompression", false, "defaultPartSize", 5 * 1024 * 1024));
    // 10 MiB plus 1000 bytes at 5 MiB per part gives parts of 5 MiB, 5 MiB and 1000 bytes;
    // compression is off so the parts follow the raw length.
    byte[] bytes = new byte[10 * 1024 * 1024 + 1000];
    new Random(7).nextBytes(bytes);

    put(client, "big", bytes);

    assertArrayEquals(bytes, get(client, "big"));
    String eTag = client.getS3Client().headObject(request -> request.bucket(S3MockServer.BUCKET).key("multipart/big")).eTag();
    // A multipart ETag ends in a dash and the part count, so -3 confirms three parts.
    assertTrue(eTag.endsWith("-3\""), eTag);
  }

  @Test
  void metadataOfLatestAndOfVersionAndContainsKey() throws Exception {
    ObjectStoreClient client = client("metadata", Map.of());
    client.putObject("a.txt", new UploadObject(new ObjectMetadata(Map.of("rev", "1")), new ByteArrayInputStream("1".getBytes())));
    // With only one put so far, index 0 is that put's version id.
    String firstVersion = client.getObjectVersions("a.txt").get(0);
    client.putObject("a.txt", new UploadObject(new ObjectMetadata(Map.of("rev", "2")), new ByteArrayInputStream("2".getBytes())));

    assertEquals("2", client.getObjectMetadata("a.txt").getObjectMetadata().get("rev"));
    assertEquals("1", client.getObjectMetadata("a.txt", firstVersion).getObjectMetadata().get("rev"));
    assertTrue(client.getObjectMetadata("a.txt").getLastModified() > 0);
    // A missing key gives null rather than an exception.
    assertNull(client.getObjectMetadata("missing"));
    assertTrue(client.containsKey("a.txt"));
    assertFalse(client.containsKey("missing"));
  }

  @Test
  void versionsListBothPutsAndOlderVersionReadsOlderBytes() throws Exception {
    ObjectStoreClient client = client("versions", Map.of());
    put(client, "a.txt", "old".getBytes());
    String oldVersion = client.getObjectVersions("a.txt").get(0);
    put(client, "a.txt", "new".getBytes());
    // a.txt.bak starts with a.txt, and the size of 2 below shows versions are matched on the exact
    // key.
    put(client, "a.txt.bak", "other".getBytes());

    List<String> versions = client.getObjectVersions("a.txt");

    assertEquals(2, versions.size());
    assertTrue(versions.contains(oldVersion));
    assertArrayEquals("old".getBytes(), client.getObject("a.txt", oldVersion).getObject().readAllBytes());
    assertArrayEquals("new".getBytes(), get(client, "a.txt"));
  }

  @Test
  void deleteLatestAndOneVersion() throws Exception {
    ObjectStoreClient client = client("delete", Map.of());
    put(client, "latest", "x".getBytes());
    put(client, "versioned", "old".getBytes());
    String oldVersion = client.getObjectVersions("versioned").get(0);
    put(client, "versioned", "new".getBytes());

    client.deleteObject("latest");
    // Deleting the older version leaves the newer one, so the key still reads new.
    client.deleteObject("versioned", oldVersion);

    assertFalse(client.containsKey("latest"));
    assertArrayEquals("new".getBytes(), get(client, "versioned"));
    assertFalse(client.getObjectVersions("versioned").contains(oldVersion));
  }

  @Test
  void copyAndMove() throws Exception {
    ObjectStoreClient client = client("copy", Map.of());
    put(client, "source", "data".getBytes());

    client.copyObject("source", "copied");
    // Moving copied leaves no copied key, and the copy left source in place.
    client.moveObject("copied", "moved");

    assertArrayEquals("data".getBytes(), get(client, "source"));
    assertArrayEquals("data".getBytes(), get(client, "moved"));
    assertFalse(client.containsKey("copied"));
    // Copying a key that does not exist raises the checked InvalidObjectKeyException.
    assertThrows(InvalidObjectKeyException.class, () -> client.copyObject("missing", "other"));
  }

  @Test
  void listObjectsReturnsCallerKeysUnderPrefix() throws Exception {
    // Although key prefix docs is added to stored keys, listObjects returns keys as the caller
    // gave them, and other.txt falls outside reports/.
    ObjectStoreClient client = new ObjectStoreClientBuilder(S3MockServer.config(), "list").withKeyPrefix("docs").build();
    put(client, "reports/a.txt", "a".getBytes());
    put(client, "reports/b.txt", "b".getBytes());
    put(client, "other.txt", "c".getBytes());

    Map<String, Instant> listed = client.listObjects("reports/");

    assertEquals(Set.of("reports/a.txt", "reports/b.txt"), listed.keySet());
    assertArrayEquals("a".getBytes(), get(client, "reports/a.txt"));
  }
}
