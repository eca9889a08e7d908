/*
 * Checks that ObjectStoreClientBuilder turns a YAML file or a config map into a working client
 * against the shared S3Mock, and that build fails for an unknown store type or a missing bucket
 * name.
 */
package com.talsatra.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectStoreClientBuilderTest {

  @Test
  void buildsWorkingClientFromYamlFile(@TempDir Path dir) throws Exception {
    Map<String, Object> config = S3MockServer.config();
    // The YAML repeats the mock's bucket and endpoint so the file alone configures the client,
    // with path-style access as in S3MockServer's own client.
    Path yaml = Files.writeString(dir.resolve("objects.yaml"), "objectStoreType: S3\n"
        + "bucketName: " + config.get("bucketName") + "\n"
        + "endpoint: " + config.get("endpoint") + "\n"
        + "enablePathStyleAccess: true\n");
    ObjectStoreClient client = new ObjectStoreClientBuilder(yaml, "yamlSite").build();

    client.putObject("a.txt", new UploadObject(new ByteArrayInputStream("yaml".getBytes())));

    assertTrue(client.containsKey("a.txt"));
  }

  @Test
  void buildRejectsUnknownTypeAndMissingBucket() {
    Map<String, Object> unknownType = S3MockServer.config();
    unknownType.put(ObjectStoreClientBuilder.OBJECT_STORE_TYPE_KEY, "GCS");
    assertThrows(IllegalArgumentException.class, () -> new ObjectStoreClientBuilder(unknownType, "site").build());

    Map<String, Object> noBucket = S3MockServer.config();
    noBucket.remove("bucketName");
    // A missing bucketName surfaces as a NullPointerException with this exact message, so changing
    // that message breaks this test.
    NullPointerException missingBucket = assertThrows(NullPointerException.class,
        () -> new ObjectStoreClientBuilder(noBucket, "site").build());
    assertEquals("\"bucketName\" is a required field", missingBucket.getMessage());
  }
}
