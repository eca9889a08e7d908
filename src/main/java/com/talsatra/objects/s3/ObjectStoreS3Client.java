/*
 * Stores, reads, versions, copies, moves, deletes and lists objects in one S3 bucket, and places
 * every key under a per-site prefix built in the constructor. Settings come from a configuration
 * map that is parsed once into S3ObjectStoreProfile. Every operation gets its S3Client through
 * getS3Client, which builds one client per credentials profile name and caches it in a static map
 * shared by all instances. Uploads may deflate the stream and then read it in parts: a single part
 * goes out as one PutObject, while more parts go through the create, upload-part and complete
 * multipart calls, with an abort on failure. Missing keys on reads become null results, and chosen
 * 400 errors on versioned calls become InvalidVersionException.
 */
package com.talsatra.objects.s3;

import com.talsatra.objects.InvalidObjectKeyException;
import com.talsatra.objects.InvalidVersionException;
import com.talsatra.objects.ObjectMetadata;
import com.talsatra.objects.ObjectStoreClient;
import com.talsatra.objects.ObjectTags;
import com.talsatra.objects.StoredObject;
import com.talsatra.objects.StoredObjectMetadata;
import com.talsatra.objects.UploadObject;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.DeflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.ChecksumAlgorithm;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectVersion;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

public final class ObjectStoreS3Client implements ObjectStoreClient {

	/**
	 * Set as content type together with DEFLATE_ENCODING on both upload request forms whenever
	 * compression is enabled, so the stored object is marked as deflated bytes rather than the
	 * caller's original format.
	 */
	public static final String APPLICATION_ZLIB = "application/zlib";
	public static final String DEFLATE_ENCODING = "deflate";

	private static final Logger LOG = LoggerFactory.getLogger(ObjectStoreS3Client.class);

	/**
	 * Keyed by credentials profile name, which may be null because a HashMap accepts a null key.
	 * The first instance to register a name decides that client's endpoint and path-style setting,
	 * and later instances with the same name but other settings reuse that client.
	 */
	private static final Map<String, S3Client> PROFILE_S3_CLIENTS = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Each constant's name field is the string key looked up in the configuration map passed to
	 * the constructor, not the constant's own Java name.
	 */
	public enum S3ConfigurationKeys {
		BUCKET_NAME("bucketName"),
		CREDENTIALS_PROFILE("credentialsProfile"),
		DEFAULT_STORAGE_CLASS("defaultStorageClass"),
		ENABLE_UPLOAD_COMPRESSION("enableUploadCompression"),
		ENDPOINT("endpoint"),
		ENABLE_PATH_STYLE_ACCESS("enablePathStyleAccess"),
		KMS_KEY("kmsKey"),
		DEFAULT_PART_SIZE("defaultPartSize");

		public final String name;

		S3ConfigurationKeys(String name) {
			this.name = name;
		}
	}

	/**
	 * Thrown after a multipart upload has been aborted, and wraps the failure from a part upload
	 * or from completion. Because it is an IOException, it reaches callers through putObject's
	 * throws clause.
	 */
	public static class S3MultipartUploadException extends IOException {
		public S3MultipartUploadException(Exception e) {
			super(e);
		}
	}

	/**
	 * Prepended to every caller key by generateKey; it always ends in a slash.
	 */
	private final String keyPrefix;
	private final S3ObjectStoreProfile s3ObjectStoreProfile;
	private final ObjectTags defaultTags;
	private final ObjectMetadata defaultMetadata;

	public ObjectStoreS3Client(String siteId, String prefix, Map<String, Object> objectStoreConfig, ObjectTags defaultTags, ObjectMetadata defaultMetadata) {
		StringBuilder sb = new StringBuilder(siteId).append("/");
		// For example, siteId "s1" with prefix "img" gives "s1/img/", and a null prefix gives
		// "s1/".
		this.keyPrefix = prefix != null ? sb.append(prefix).append("/").toString() : sb.toString();
		this.s3ObjectStoreProfile = new S3ObjectStoreProfile(objectStoreConfig);
		// A null default becomes an empty container, so getObjectTagging and getUserMetadata can
		// always start from it without a null check.
		this.defaultTags = (defaultTags == null) ? new ObjectTags() : new ObjectTags(defaultTags);
		this.defaultMetadata = (defaultMetadata == null) ? new ObjectMetadata() : new ObjectMetadata(defaultMetadata);
	}

	// exposed for testing
	@VisibleForTesting
	S3Client getS3Client() {
		// This check is unsynchronized so the class lock is not taken on every call. initS3Client
		// checks again under the lock, so concurrent first calls for one profile name still build
		// a single client.
		String credentialsProfileName = s3ObjectStoreProfile.getCredentialsProfile();
		if (!PROFILE_S3_CLIENTS.containsKey(credentialsProfileName)) {
			initS3Client(s3ObjectStoreProfile);
		}
		return PROFILE_S3_CLIENTS.get(credentialsProfileName);
	}

	/**
	 * Static and synchronized, so it locks on the class, and client creation is serialized across
	 * all instances and all profiles.
	 */
	private static synchronized void initS3Client(S3ObjectStoreProfile s3ObjectStoreProfile) {
		String credentialsProfileName = s3ObjectStoreProfile.getCredentialsProfile();
		if (!PROFILE_S3_CLIENTS.containsKey(credentialsProfileName)) {
			S3ClientBuilder builder = S3Client.builder();
			String endpoint = s3ObjectStoreProfile.getEndpoint();
			if (endpoint != null) {
				// Replaces the endpoint the SDK would otherwise resolve, for example to reach an
				// S3-compatible service.
				builder.endpointOverride(URI.create(endpoint));
			}
			if (s3ObjectStoreProfile.isPathStyleAccessEnabled()) {
				builder.forcePathStyle(true);
			}
			// With no profile name, no credentials provider is set and the builder keeps the SDK's
			// default credentials chain.
			if (credentialsProfileName != null) {
				builder.credentialsProvider(ProfileCredentialsProvider.builder().profileName(credentialsProfileName).build());
			}
			PROFILE_S3_CLIENTS.put(credentialsProfileName, builder.build());
		}
	}

	@VisibleForTesting
	S3ObjectStoreProfile getS3ObjectStoreProfile() {
		return this.s3ObjectStoreProfile;
	}

	/**
	 * No separator is added here because keyPrefix already ends in a slash, so
	 * generateKey("a/b.txt") with prefix "s1/img/" gives "s1/img/a/b.txt".
	 */
	private String generateKey(String key) {
		return this.keyPrefix + key;
	}

	@Override
	public boolean containsKey(String key) {
		// Makes one HEAD request and returns true exactly when getMetadataFromS3 does not turn the
		// lookup into null.
		return this.getObjectMetadata(key) != null;
	}

	@Override
	public StoredObjectMetadata getObjectMetadata(String key) {
		return getMetadataFromS3(getHeadObjectRequestBuilder(key).build());
	}

	@Override
	public StoredObjectMetadata getObjectMetadata(String key, String version) throws InvalidVersionException {
		try {
			return getMetadataFromS3(getHeadObjectRequestBuilder(key).versionId(version).build());
		} catch (S3Exception s3Exception) {
			// Any 400 on this versioned HEAD is treated as a bad version id; unlike getObject and
			// deleteObject, the message is not checked. Other statuses propagate unchanged.
			if (s3Exception.statusCode() == 400) {
				throw new InvalidVersionException(key, version);
			} else {
				throw s3Exception;
			}
		}
	}

	private HeadObjectRequest.Builder getHeadObjectRequestBuilder(String key) {
		return HeadObjectRequest.builder()
				.bucket(s3ObjectStoreProfile.getBucketName())
				.key(generateKey(key));
	}

	@Override
	public List<String> getObjectVersions(String key) {
		// The full prefixed key is used as the listing prefix, and getObjectVersionsFromS3 then
		// keeps only exact key matches.
		return getObjectVersionsFromS3(ListObjectVersionsRequest
				.builder()
				.bucket(s3ObjectStoreProfile.getBucketName())
				.prefix(generateKey(key))
				.build());
	}

	private List<String> getObjectVersionsFromS3(ListObjectVersionsRequest request) {
		ListObjectVersionsResponse response = getS3Client().listObjectVersions(request);
		// Returns null, not an empty list, when the response carries no versions, so callers must
		// check for null.
		if (!response.hasVersions()) {
			return null;
		}
		// The request's prefix is the full key; versions of other keys that start with it are skipped.
		return response.versions().stream().filter(version -> version.key().equals(request.prefix()))
				.map(ObjectVersion::versionId).collect(Collectors.toList());
	}

	private StoredObjectMetadata getMetadataFromS3(HeadObjectRequest headObjectRequest) {
		HeadObjectResponse response;
		try {
			response = getS3Client().headObject(headObjectRequest);
		} catch (NoSuchKeyException nsk) {
			LOG.debug("Key \"{}\" not found. Returning null", headObjectRequest.key());
			return null;
		}
		return new S3ObjectMetadata(response);
	}

	@Override
	public void putObject(String key, UploadObject object) throws IOException {
		String objectKey = generateKey(key);
		LOG.debug("Put object at key: {}", objectKey);
		// When compression is on, the deflated bytes are what get split into parts, hashed and
		// sized, so part sizes refer to compressed data. Closing the DeflaterInputStream at the
		// end of the try also closes the caller's stream.
		try (
				InputStream objectInputStream = s3ObjectStoreProfile.isUploadCompressionEnabled() ?
						new DeflaterInputStream(object.getObject()) : object.getObject();
		) {
			// partCount is checked only after the first part has been read, and a count of 1 at
			// that point selects the single PutObject path.
			PartReader partReader = new PartReader(objectInputStream, s3ObjectStoreProfile.getPartSize());
			PartSource currentPart = partReader.getPart();

			if (partReader.partCount() == 1) {
				// One part, use PutObject
				putObject(objectKey, object.getMetadata(), object.getTags(), currentPart);
			} else {
				// Use multipart upload
				putMultipartObject(objectKey, object.getMetadata(), object.getTags(), partReader, currentPart);
			}
		} catch (NoSuchAlgorithmException e) {
			// calculation of SHA-256 did not work.
			throw new IOException(e);
		}
	}

	@VisibleForTesting
	CreateMultipartUploadRequest.Builder formCreateMultiPartUploadRequest(String objectKey, ObjectMetadata metadata, ObjectTags tags) {
		CreateMultipartUploadRequest.Builder createMultipartUploadRequest = CreateMultipartUploadRequest.builder()
				.bucket(s3ObjectStoreProfile.getBucketName())
				.key(objectKey)
				.storageClass(StorageClass.fromValue(s3ObjectStoreProfile.getDefaultStorageClass()))
				.metadata(getUserMetadata(metadata))
				.checksumAlgorithm(ChecksumAlgorithm.SHA256)
				.tagging(getObjectTagging(tags));
		// Content type and encoding are set on the create request because object headers are fixed
		// when a multipart upload is started, not per part.
		if (s3ObjectStoreProfile.isUploadCompressionEnabled()) {
			createMultipartUploadRequest.contentType(APPLICATION_ZLIB).contentEncoding(DEFLATE_ENCODING);
		}
		// When a KMS key is configured, the object is encrypted server-side with that key; without
		// one, no encryption fields are set.
		s3ObjectStoreProfile.getKmsKey()
				.ifPresent(key -> createMultipartUploadRequest
						.serverSideEncryption(ServerSideEncryption.AWS_KMS)
						.ssekmsKeyId(key));
		return createMultipartUploadRequest;
	}

	@VisibleForTesting
	PutObjectRequest.Builder formPutObjectRequest(String objectKey, ObjectMetadata metadata, ObjectTags tags) {
		PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder()
				.bucket(s3ObjectStoreProfile.getBucketName())
				.key(objectKey)
				.storageClass(StorageClass.fromValue(s3ObjectStoreProfile.getDefaultStorageClass()))
				.metadata(getUserMetadata(metadata))
				.tagging(getObjectTagging(tags));
		if (s3ObjectStoreProfile.isUploadCompressionEnabled()) {
			putRequestBuilder.contentType(APPLICATION_ZLIB).contentEncoding(DEFLATE_ENCODING);
		}
		s3ObjectStoreProfile.getKmsKey()
				.ifPresent(key ->
						putRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS).ssekmsKeyId(key));
		return putRequestBuilder;
	}

	private void putMultipartObject(String objectKey, ObjectMetadata metadata, ObjectTags tags,
									PartReader partReader, PartSource firstPartSource) throws IOException, NoSuchAlgorithmException {
		// initiate multipart-upload
		CreateMultipartUploadRequest createMultipartUploadRequest =
				formCreateMultiPartUploadRequest(objectKey, metadata, tags).build();
		// The upload id is obtained outside the try, so a failure here propagates directly and no
		// abort is attempted.
		String uploadId = getS3Client().createMultipartUpload(createMultipartUploadRequest).uploadId();
		LOG.debug("Multipart upload initiated to key {} uploadId={}", objectKey, uploadId);
		try {
			ArrayList<CompletedPart> parts = new ArrayList<>();
			PartSource partSource = firstPartSource;
			// The first part was already read by the public putObject, so it is passed in rather
			// than read again. The loop ends when getPart returns null.
			while (partSource != null) {
				int partNumber = partSource.partNumber();
				LOG.debug("Uploading part {} to {}", partNumber, objectKey);
				UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
						.partNumber(partNumber)
						.uploadId(uploadId)
						.bucket(s3ObjectStoreProfile.getBucketName())
						.key(objectKey)
						.checksumSHA256(partSource.sha256Hash())
						.build();
				// The request body is told the part's size up front, so exactly that many bytes
				// are taken from the part's stream.
				String eTag = getS3Client().uploadPart(uploadPartRequest,
						RequestBody.fromInputStream(partSource.source(), partSource.size())).eTag();

				// Completion needs each part's number and ETag, plus the same SHA-256 sent with
				// the part, because the upload was created with that checksum algorithm.
				parts.add(CompletedPart.builder().partNumber(partNumber).eTag(eTag).checksumSHA256(partSource.sha256Hash()).build());
				partSource = partReader.getPart();
			}

			LOG.debug("Parts all uploaded for {}...sending complete multipart upload request", objectKey);
			CompleteMultipartUploadRequest completeMultipartUploadRequest = CompleteMultipartUploadRequest.builder()
					.bucket(s3ObjectStoreProfile.getBucketName())
					.key(objectKey)
					.uploadId(uploadId)
					.multipartUpload(CompletedMultipartUpload.builder().parts(parts).build())
					.build();
			getS3Client().completeMultipartUpload(completeMultipartUploadRequest);
		} catch (Exception e) {
			// There was an issue with an upload part request or the complete-multipart-upload request...abort the upload
			LOG.error("Error occurred during multipart upload to {}...aborting upload", objectKey, e);
			// Aborting discards the parts already stored under this upload id, and the original
			// failure is then rethrown wrapped in S3MultipartUploadException.
			AbortMultipartUploadRequest abortMultipartUploadRequest = AbortMultipartUploadRequest.builder()
					.bucket(s3ObjectStoreProfile.getBucketName())
					.key(objectKey)
					.uploadId(uploadId)
					.build();
			getS3Client().abortMultipartUpload(abortMultipartUploadRequest);
			throw new S3MultipartUploadException(e);
		}
	}

	private void putObject(String objectKey, ObjectMetadata metadata, ObjectTags tags, PartSource currentPart) throws IOException, NoSuchAlgorithmException {
		LOG.debug("Put object at key: {}", objectKey);
		// Closes only this part's stream; the outer upload stream is closed by the public
		// putObject.
		try (InputStream stream = currentPart.source()) {
			// Unlike the multipart path, the part's SHA-256 is attached to the single PutObject
			// request itself.
			PutObjectRequest request = formPutObjectRequest(objectKey, metadata, tags).checksumSHA256(currentPart.sha256Hash()).build();
			getS3Client().putObject(request, RequestBody.fromInputStream(stream, currentPart.size()));
		}
	}

	/**
	 * Caller tags override default tags that have the same key. For example, defaults {env=prod}
	 * with caller {env=dev, team=x} give {env=dev, team=x}, and a null caller map gives just the
	 * defaults.
	 */
	private Tagging getObjectTagging(ObjectTags tagMap) {
		ObjectTags objectTags = new ObjectTags(this.defaultTags);
		if (tagMap != null) {
			objectTags.putAll(tagMap);
		}
		return Tagging
				.builder()
				.tagSet(objectTags.entrySet().stream().map(tag -> Tag.builder()
						.key(tag.getKey())
						.value(tag.getValue())
						.build()).collect(Collectors.toList()))
				.build();
	}

	/**
	 * Merges in the same way as tags: start from the defaults, then caller entries overwrite
	 * matching keys.
	 */
	private ObjectMetadata getUserMetadata(ObjectMetadata metadataMap) {
		ObjectMetadata metadata = new ObjectMetadata(this.defaultMetadata);
		if (metadataMap != null) {
			metadata.putAll(metadataMap);
		}
		return metadata;
	}

	private GetObjectRequest.Builder createGetObjectRequestBuilder(String key) {
		return GetObjectRequest.builder()
				.bucket(s3ObjectStoreProfile.getBucketName())
				.key(generateKey(key));
	}

	/**
	 * Uses the same null-on-missing rule as getMetadataFromS3. On success, the unread response
	 * stream is handed to S3Object.
	 */
	private StoredObject getObjectFromS3(GetObjectRequest request) {
		ResponseInputStream<GetObjectResponse> s3objectResponse;
		try {
			s3objectResponse = getS3Client().getObject(request);
		} catch (NoSuchKeyException nsk) {
			LOG.debug("Key \"{}\" not found. Returning null", request.key());
			return null;
		}

		return new S3Object(s3objectResponse);
	}

	@Override
	public StoredObject getObject(String key) {
		return getObjectFromS3(createGetObjectRequestBuilder(key).build());
	}

	@Override
	public StoredObject getObject(String key, String version) throws InvalidVersionException {
		try {
			return getObjectFromS3(createGetObjectRequestBuilder(key).versionId(version).build());
		} catch (S3Exception s3Exception) {
			// Only a 400 whose message begins with this text becomes InvalidVersionException;
			// other 400s and all other errors propagate as S3Exception. A missing key still gives
			// null through getObjectFromS3.
			if (s3Exception.statusCode() == 400 && s3Exception.getMessage().startsWith("Invalid version id specified")) {
				throw new InvalidVersionException(key, version);
			} else {
				throw s3Exception;
			}
		}
	}

	private void deleteObjectFromS3(DeleteObjectRequest request) {
		LOG.debug("Delete object version[{}}] at key: {}", request.versionId(), request.key());
		getS3Client().deleteObject(request);
	}

	private DeleteObjectRequest.Builder createDeleteObjectRequestBuilder(String key) {
		return DeleteObjectRequest.builder()
				.bucket(s3ObjectStoreProfile.getBucketName())
				.key(generateKey(key));
	}

	@Override
	public void deleteObject(String key) {
		// Sends the delete without first checking that the key exists.
		deleteObjectFromS3(createDeleteObjectRequestBuilder(key).build());
	}

	@Override
	public void deleteObject(String key, String version) throws InvalidVersionException {
		try {
			deleteObjectFromS3(createDeleteObjectRequestBuilder(key).versionId(version).build());
		} catch (S3Exception s3Exception) {
			// Uses the same status and message test as the versioned getObject.
			if (s3Exception.statusCode() == 400 && s3Exception.getMessage().startsWith("Invalid version id specified")) {
				throw new InvalidVersionException(key, version);
			} else {
				throw s3Exception;
			}
		}
	}

	@Override
	public void copyObject(String sourceKey, String destinationKey) throws InvalidObjectKeyException {
		CopyObjectRequest copyObjectRequest = formCopyObjectRequest(sourceKey, destinationKey);
		try {
			// Only a missing source key is translated into InvalidObjectKeyException; other
			// failures propagate as SDK exceptions.
			getS3Client().copyObject(copyObjectRequest);
		} catch (NoSuchKeyException e) {
			throw new InvalidObjectKeyException(sourceKey, "Cannot find source object with key " + sourceKey + " in object storage");
		}
	}

	@VisibleForTesting
	CopyObjectRequest formCopyObjectRequest(String sourceKey, String destinationKey) {
		String sourceObjectKey = generateKey(sourceKey);
		String destinationObjectKey = generateKey(destinationKey);
		CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
				.sourceBucket(s3ObjectStoreProfile.getBucketName())
				.destinationBucket(s3ObjectStoreProfile.getBucketName())
				.sourceKey(sourceObjectKey)
				.destinationKey(destinationObjectKey)
				.storageClass(StorageClass.fromValue(s3ObjectStoreProfile.getDefaultStorageClass()));
		s3ObjectStoreProfile.getKmsKey()
				.ifPresent(key ->
						copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS).ssekmsKeyId(key));
		return copyObjectRequestBuilder.build();
	}

	// Exposed for testing
	@VisibleForTesting
	ObjectTags getTags(@SuppressWarnings("SameParameterValue") String key) {
		// Takes the caller's unprefixed key and returns the stored tag set as an ObjectTags map.
		String objectKey = generateKey(key);
		GetObjectTaggingResponse taggingResponse = getS3Client().getObjectTagging(
				GetObjectTaggingRequest.builder().bucket(s3ObjectStoreProfile.getBucketName()).key(objectKey).build());
		return new ObjectTags(taggingResponse.tagSet()
				.stream()
				.collect(Collectors.toMap(Tag::key, Tag::value)));
	}

	@Override
	public void moveObject(String sourceKey, String destinationKey) throws InvalidObjectKeyException, IOException {
		// The copy runs first. If the source is missing, InvalidObjectKeyException propagates and
		// nothing is deleted.
		copyObject(sourceKey, destinationKey);
		try {
			// Only SdkException is caught here, and it is rethrown as IOException with a message
			// naming both keys.
			deleteObject(sourceKey);
		} catch (SdkException e) {
			// Failed to remove old key; the object is already available under the new key
			String errorMessage = "An error occurred trying to delete " + sourceKey + " after successfully copying it to " + destinationKey;
			LOG.error(errorMessage, e);
			throw new IOException(errorMessage, e);
		}
	}

	@Override
	public Map<String, Instant> listObjects(String prefix) {
		// Returned keys have keyPrefix stripped, so they are the keys the caller stored them under.
		// The paginator fetches every page, so the map holds all matching objects.
		ListObjectsV2Request request = ListObjectsV2Request.builder().bucket(this.getS3ObjectStoreProfile().bucketName).prefix(generateKey(prefix)).build();
		Map<String, Instant> objects = new HashMap<>();
		S3ListObjectsIterator pages = new S3ListObjectsIterator(getS3Client().listObjectsV2Paginator(request).iterator(), keyPrefix);
		while (pages.hasNext()) {
			// All pages are merged into one HashMap, so the whole listing is held in memory before
			// it is returned.
			objects.putAll(pages.next());
		}
		return objects;
	}

	/**
	 * Built once per client instance; each getter returns a value fixed at construction.
	 */
	static class S3ObjectStoreProfile {
		private final String bucketName;
		private final String defaultStorageClass;
		private final Long partSize;
		private final boolean enableUploadCompression;
		private final Optional<String> kmsKey;
		private final String credentialsProfile;
		private final String endpoint;
		private final boolean enablePathStyleAccess;

		private S3ObjectStoreProfile(Map<String, Object> objectStoreProperties) {
			// A missing bucket name fails construction with a NullPointerException carrying this
			// message. A value of another type fails with a ClassCastException from the cast, and
			// the same holds for the other casts below.
			bucketName = Objects.requireNonNull((String) objectStoreProperties.get(S3ConfigurationKeys.BUCKET_NAME.name), "\"bucketName\" is a required field");

			// The default is the enum constant's name, which the request builders later pass to
			// StorageClass.fromValue.
			defaultStorageClass = (String) objectStoreProperties.getOrDefault(
					S3ConfigurationKeys.DEFAULT_STORAGE_CLASS.name, StorageClass.INTELLIGENT_TIERING.name()
			);

			// Read as a Number so that either an Integer or a Long in the map works; the int
			// default 536870912 is widened here.
			partSize = ((Number) objectStoreProperties.getOrDefault(
					S3ConfigurationKeys.DEFAULT_PART_SIZE.name, 536870912
			)).longValue();

			// Compression stays on unless the map sets this key to false.
			enableUploadCompression = (Boolean) objectStoreProperties.getOrDefault(S3ConfigurationKeys.ENABLE_UPLOAD_COMPRESSION.name, true);
			// An absent key or an explicit null gives an empty Optional, and the request builders
			// then skip the KMS fields.
			kmsKey = Optional.ofNullable((String) objectStoreProperties.get(S3ConfigurationKeys.KMS_KEY.name));
			// A null credentials profile or endpoint is allowed; initS3Client treats each null as
			// "keep the SDK default".
			this.credentialsProfile = (String) objectStoreProperties.get(S3ConfigurationKeys.CREDENTIALS_PROFILE.name);
			this.endpoint = (String) objectStoreProperties.get(S3ConfigurationKeys.ENDPOINT.name);
			this.enablePathStyleAccess = (Boolean) objectStoreProperties.getOrDefault(S3ConfigurationKeys.ENABLE_PATH_STYLE_ACCESS.name, false);
		}

		public Optional<String> getKmsKey() {
			return kmsKey;
		}

		public String getDefaultStorageClass() {
			return defaultStorageClass;
		}

		public String getBucketName() {
			return bucketName;
		}

		public boolean isUploadCompressionEnabled() {
			return enableUploadCompression;
		}

		public String getCredentialsProfile() {
			return credentialsProfile;
		}

		public String getEndpoint() {
			return endpoint;
		}

		public boolean isPathStyleAccessEnabled() {
			return enablePathStyleAccess;
		}

		public Long getPartSize() {
			return partSize;
		}
	}
}
