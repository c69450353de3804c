/*
 * Wraps a stream and throws an IOException once the running count of bytes read passes 50 MB.
 */
package app.agent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Fails the read once more than 50 MB have been read. */
public final class SizeLimitedInputStream extends FilterInputStream {
  /**
   * 50 × 1024 × 1024 bytes.
   */
  private static final long MAX_FILE_BYTES = 52428800L;
  public long bytesRead; public SizeLimitedInputStream(InputStream in){ super(in); }
  @Override
  public final int read() throws IOException { int v=in.read(); if(v>=0 && ++bytesRead>MAX_FILE_BYTES) throw new IOException("File exceeds limit"); return v; }
  @Override
  public final int read(byte[] b,int off,int len) throws IOException { int n=in.read(b,off,len); if(n>0 && (bytesRead+=n)>MAX_FILE_BYTES) throw new IOException("File exceeds limit"); return n; }
}
