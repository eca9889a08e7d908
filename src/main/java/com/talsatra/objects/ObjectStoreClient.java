package com.talsatra.objects;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Store addressed by string keys, where each key may hold several versions named by opaque version
 * ID strings. The overloads without a version act on the latest version. A missing key behaves
 * differently depending on the method: getObjectMetadata returns null, getObject and
 * getObjectVersions throw IOException, and containsKey returns false. Check which one you call
 * before relying on null.
 */
public interface ObjectStoreClient {

  /**
   * Check if the given key is in the object store.
   *
   * @param objectKey The key to check for existence
   * @return True if the object is in the object store, false otherwise
   */
  boolean containsKey(String objectKey);

  /**
   * Write the object to the store under the given key.
   *
   * @param objectKey    The key under which the object should be stored
   * @param uploadObject The object to store
   * @throws IOException If the object cannot be read from
   */
  void putObject(String objectKey, UploadObject uploadObject) throws IOException;

  /**
   * Get the <b>latest</b> object metadata.
   *
   * @param objectKey The key for which to return metadata
   * @return The metadata for the key, or null if the object doesn't exist
   */
  StoredObjectMetadata getObjectMetadata(String objectKey);

  /**
   * Get the object metadata for a <b>specific version</b> of an object. If the version is valid, but the object has
   * since been deleted, then you WILL be able to get the metadata for it. You can, however, NOT get the `getObject`
   * for it.
   *
   * @param objectKey        The key for which to return metadata
   * @param objectVersionId The object version ID for the key
   * @return The metadata for the key, or null if the objectKey or versionId doesn't exist
   * @throws InvalidVersionException When the versionId does not exist for that key
   */
  StoredObjectMetadata getObjectMetadata(String objectKey, String objectVersionId) throws InvalidVersionException;

  /**
   * Get an <b>InputStream</b> for the latest version of the object.
   *
   * @param objectKey The key for which to get an input stream.
   * @return An InputStream for the object
   * @throws IOException When the object is not present
   */
  StoredObject getObject(String objectKey) throws IOException;

  /**
   * @param objectKey The object key for which to get an InputStream
   * @param objectVersionId The object version ID for the key
   * @return An InputStream for the given object key if it exists, and it has the given version
   * @throws IOException If the given objectKey/objectVersionId is not present
   * @throws InvalidVersionException When the versionId does not exist for that key
   */
  StoredObject getObject(String objectKey, String objectVersionId) throws IOException, InvalidVersionException;

  /**
   * Get a list of all version IDs for the given object.
   *
   * Example response: ['IdStringOfv1' 'IdStringOfv2']
   *
   * @param objectKey The key for which to return version IDs
   * @return A List (non-null) of all the key's version IDs
   * @throws IOException When the key doesn't exist
   */
  List<String> getObjectVersions(String objectKey) throws IOException;

  /**
   * Delete the latest version of an object. If it's the only version, then the object will be completely gone.
   * Use `getObjectVersions` for more granular control.
   *
   * @param objectKey The key to delete.
   * @throws IOException When an error occurs fetching the object,
   */
  void deleteObject(String objectKey) throws IOException;

  /**
   * Delete a specific version of an object.
   *
   * @param objectKey The object key to delete
   * @param objectVersionId The version ID to delete
   * @throws IOException When an error occurs fetching the object,
   * @throws InvalidVersionException When the versionId does not exist for that key
   */
  void deleteObject(String objectKey, String objectVersionId) throws IOException, InvalidVersionException;

  /**
   * Arguments go source first, then destination. Both exceptions are checked, so every caller must
   * handle or declare them.
   */
  void copyObject(String sourceObjectKey, String destObjectKey) throws InvalidObjectKeyException, IOException;

  /**
   * Takes the same source-then-destination order and throws the same checked exceptions as
   * copyObject.
   */
  void moveObject(String sourceObjectKey, String destObjectKey) throws InvalidObjectKeyException, IOException;

  /**
   * Lists keys and lastModified time starting with the prefix.
   *
   * @param keyPrefix The prefix which keys are returned for.
   * @return A map of object keys and last modified date for all keys starting with the prefix.
   */
  Map<String, Instant> listObjects(String keyPrefix);

}
