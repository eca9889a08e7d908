/*
 * Byte buffer whose written bytes can be reread as an input stream.
 */
package com.talsatra.objects.s3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class ByteBufferStream extends ByteArrayOutputStream {
  public ByteBufferStream() { }

  public InputStream inputStream() {
    // Shares the internal array up to count, which skips the copy that toByteArray makes.
    return new ByteArrayInputStream(buf, 0, count);
  }
}
