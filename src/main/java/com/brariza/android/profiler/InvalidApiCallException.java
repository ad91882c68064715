package com.brariza.android.profiler;

/**
 * Thrown when the server refuses a request (4xx); the message is the response body.
 */
final class InvalidApiCallException extends Exception {
  InvalidApiCallException(String message) {
    super(message);
  }
}
