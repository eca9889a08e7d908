package com.talsatra.objects.s3;

import java.io.InputStream;

/**
 * One part of an upload: its number (1, 2, … in read order), its bytes, their exact count, and
 * the base64 of their SHA-256 digest, as S3's checksumSHA256 takes it.
 */
record PartSource(int partNumber, InputStream source, long size, String sha256Hash) { }
