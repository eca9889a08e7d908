/*
 * Builds an ObjectStoreClient from a configuration map, either passed in or parsed from a YAML
 * file. The key prefix, default tags and default metadata are optional and are set by chained
 * calls before build; any left unset reach the client as null. build picks the store type from the
 * map, then hands the whole map and the site ID to the S3 client.
 */
package com.talsatra.objects;

import com.talsatra.objects.s3.ObjectStoreS3Client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class ObjectStoreClientBuilder {

  /**
   * Config entry whose string value must name an ObjectStoreType constant.
   */
  public final static String OBJECT_STORE_TYPE_KEY = "objectStoreType";

  private enum ObjectStoreType {
    S3
  }

  /**
   * Whatever top-level value SnakeYAML parses is returned as the map, and the stream is closed
   * after parsing.
   */
  private static Map<String, Object> loadYamlFile(Path yamlConfigPath) throws IOException {
    try (InputStream profileFileInputStream = Files.newInputStream(yamlConfigPath)) {
      final Yaml yaml = new Yaml();
      return yaml.load(profileFileInputStream);
    }
  }

  final Map<String, Object> objectStoreConfig;
  final String siteId;
  private String keyPrefix;
  private ObjectTags defaultTags;
  private ObjectMetadata defaultMetadata;

  public ObjectStoreClientBuilder(Path yamlConfigPath, String siteId) throws IOException {
    this(loadYamlFile(yamlConfigPath), siteId);
  }

  public ObjectStoreClientBuilder(Map<String, Object> objectStoreConfig, String siteId) {
    this.objectStoreConfig = objectStoreConfig;
    this.siteId = siteId;
  }

  public ObjectStoreClientBuilder withKeyPrefix(String keyPrefix) {
    this.keyPrefix = keyPrefix;
    return this;
  }

  public ObjectStoreClientBuilder withDefaultTags(ObjectTags defaultTags) {
    this.defaultTags = defaultTags;
    return this;
  }

  public ObjectStoreClientBuilder withDefaultMetadata(ObjectMetadata defaultMetadata) {
    this.defaultMetadata = defaultMetadata;
    return this;
  }

  public ObjectStoreClient build() {
    String objectStoreType = (String) objectStoreConfig.get(OBJECT_STORE_TYPE_KEY);
    // Enum.valueOf throws NullPointerException when the entry is missing and
    // IllegalArgumentException when it names no constant, so a bad value fails here.
    if (ObjectStoreType.valueOf(objectStoreType) == ObjectStoreType.S3) {
      return new ObjectStoreS3Client(siteId, keyPrefix, objectStoreConfig, defaultTags, defaultMetadata);
    }
    throw new IllegalArgumentException(objectStoreType + " invalid value for " + OBJECT_STORE_TYPE_KEY);
  }

}
