package com.talsatra.objects;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Example, not a test: builds a client from a YAML config, puts a local file under its name, reads
 * it back, and prints its size, metadata, versions and what listObjects gives. The README shows how
 * to run it against a local S3Mock. Arguments: config path, siteId, file.
 */
public final class Example {

  public static void main(String[] args) throws Exception {
    Path file = Path.of(args[2]);
    String key = file.getFileName().toString();
    ObjectStoreClient client = new ObjectStoreClientBuilder(Path.of(args[0]), args[1]).build();

    try (InputStream content = Files.newInputStream(file)) {
      client.putObject(key, new UploadObject(content));
    }
    StoredObject stored = client.getObject(key);
    try (InputStream content = stored.getObject()) {
      System.out.println("size: " + content.readAllBytes().length + " bytes");
    }
    StoredObjectMetadata metadata = stored.getMetadata();
    System.out.println("metadata: " + metadata.getObjectMetadata()
        + ", last modified " + Instant.ofEpochMilli(metadata.getLastModified()));
    System.out.println("versions: " + client.getObjectVersions(key));
    System.out.println("listObjects: " + client.listObjects(""));
  }
}
