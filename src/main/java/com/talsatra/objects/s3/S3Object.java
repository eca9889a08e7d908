package com.talsatra.objects.s3;

import com.talsatra.objects.StoredObject;
import com.talsatra.objects.StoredObjectMetadata;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * One version of an object read from S3. Content stored with DEFLATE_ENCODING comes back as the
 * deflated (zlib) bytes, so it is inflated here and the caller reads the bytes it put.
 */
class S3Object implements StoredObject {

  private final InputStream object;
  private final StoredObjectMetadata metadata;

  S3Object(ResponseInputStream<GetObjectResponse> responseInputStream) {
    GetObjectResponse response = responseInputStream.response();
    this.metadata = new S3ObjectMetadata(response.metadata(), response.lastModified());
    this.object = ObjectStoreS3Client.DEFLATE_ENCODING.equals(response.contentEncoding())
        ? new InflaterInputStream(responseInputStream) : responseInputStream;
  }

  @Override
  public InputStream getObject() {
    return object;
  }

  @Override
  public StoredObjectMetadata getMetadata() {
    return metadata;
  }
}
