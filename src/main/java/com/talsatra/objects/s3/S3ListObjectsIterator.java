package com.talsatra.objects.s3;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;

public class S3ListObjectsIterator implements Iterator<Map<String, Instant>> {

  private final Iterator<ListObjectsV2Response> listObjectsIterator;
  private final String keyPrefix;

  public S3ListObjectsIterator(Iterator<ListObjectsV2Response> listObjectsIterator, String keyPrefix) {
    this.listObjectsIterator  = listObjectsIterator;
    this.keyPrefix = keyPrefix;
  }

  @Override
  public boolean hasNext() {
    return listObjectsIterator.hasNext();
  }

  @Override
  public Map<String, Instant> next() {
    ListObjectsV2Response listObjectsV2Response =  listObjectsIterator.next();
    // Each call consumes one whole response page. The prefix is quoted so regex characters match
    // literally, and only a leading match is stripped. A null prefix strips nothing.
    return listObjectsV2Response.contents().stream()
            .collect(Collectors.toMap(s3Object -> s3Object.key().replaceFirst("^" + Pattern.quote(Objects.toString(keyPrefix, "")), ""), software.amazon.awssdk.services.s3.model.S3Object::lastModified));
  }
}
