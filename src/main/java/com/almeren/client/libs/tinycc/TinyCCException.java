package com.almeren.client.libs.tinycc;

/**
 * Failure to minify a URL
 */
public class TinyCCException extends Exception {

    public TinyCCException() {
        super();
    }

    public TinyCCException(String message) {
        super(message);
    }

    /**
     * TinyCcClient.TinyCcCallback uses this to wrap the throwable it receives in onFailure.
     */
    public TinyCCException(String message, Throwable cause) {
        super(message, cause);
    }

    public TinyCCException(Throwable cause) {
        super(cause);
    }
}
