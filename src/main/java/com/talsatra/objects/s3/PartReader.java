package com.talsatra.objects.s3;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Splits a stream into parts of at most partSize bytes, each buffered in memory. After each part it
 * reads one byte ahead, so partCount() already counts the next part when bytes remain. An empty
 * stream still gives one empty part.
 */
class PartReader {

  private final PushbackInputStream inputStream;
  private final long partSize;
  private int partNumber;
  private boolean bytesRemain;

  PartReader(InputStream inputStream, Long partSize) {
    this.inputStream = new PushbackInputStream(inputStream);
    this.partSize = partSize;
  }

  /**
   * @return The next part, or null once the stream is used up
   */
  PartSource getPart() throws IOException, NoSuchAlgorithmException {
    if (partNumber > 0 && !bytesRemain) {
      return null;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    ByteBufferStream buffer = new ByteBufferStream();
    byte[] chunk = new byte[8192];
    int read;
    while (buffer.size() < partSize
        && (read = inputStream.read(chunk, 0, (int) Math.min(chunk.length, partSize - buffer.size()))) != -1) {
      buffer.write(chunk, 0, read);
      digest.update(chunk, 0, read);
    }
    int next = inputStream.read();
    bytesRemain = next != -1;
    if (bytesRemain) {
      inputStream.unread(next);
    }
    partNumber++;
    return new PartSource(partNumber, buffer.inputStream(), buffer.size(),
        Base64.getEncoder().encodeToString(digest.digest()));
  }

  /**
   * @return The parts read so far, plus one when bytes remain for another
   */
  int partCount() {
    return bytesRemain ? partNumber + 1 : partNumber;
  }
}
