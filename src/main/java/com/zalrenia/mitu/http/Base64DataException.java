package com.zalrenia.mitu.http;

import java.io.IOException;

/**
 * Exception thrown when encountering invalid Base64 input data.
 */
public class Base64DataException extends IOException {
  
  /**
   * Extends IOException so stream readers can handle bad Base64 data alongside other I/O failures.
   */
  public Base64DataException(String detailMessage) {
    super(detailMessage);
  }
  
}
