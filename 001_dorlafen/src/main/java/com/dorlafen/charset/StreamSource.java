package com.dorlafen.charset;

import com.dorlafen.xml.QueryException;

import java.io.InputStream;

/**
 * A Stream source.
 **/
class StreamSource extends LazySource {

  InputStream input;

  public boolean isAutoClose() {
    return autoClose;
  }

  boolean autoClose;

  /**
   * Creates a lazy source over a stream.
   **/
  StreamSource(InputStream input, boolean autoClose) {
    this.input = input;
    this.autoClose = autoClose;
  }

  /**
   * Closes the lazy source and drops the stream.
   **/
  public void close() throws QueryException {
    opened = false;
    reader.close();
    input = null;
  }

  /**
   * Opens a stream as a lazy source.
   **/
  public void open() throws QueryException {
    // Opening twice is an error; close must run before a second open.
    if(opened) throw new QueryException(2, "2", null);
    // No encoding is given, so the reader picks the charset itself.
    reader = new ClobCharReader(true, new BufferedStreamReader(input), null);
    opened = true;
  }
}
