/*
 * Checked exception for purchase failures that carries a short code, an optional status code, a
 * fatal flag and an optional URL alongside the message and optional cause. The constructors set
 * every field once, and the getters only read them.
 */
package fensator.library.exceptions;

import java.net.URL;

/**
 * This class is used to report various errors related to purchases
 */
public class PurchaseException extends Exception {
    private Integer statusCode = null;
    private Boolean fatal = false;
    private String code = null;
    private URL url = null;

    public PurchaseException(String code, String message, Integer statusCode, boolean fatal, URL url) {
        super(message);
        this.statusCode = statusCode;
        this.code = code;
        this.fatal = fatal;
        this.url = url;
    }

    public PurchaseException(String code, String message, Throwable cause, Integer statusCode, boolean fatal, URL url) {
        super(message, cause);
        this.statusCode = statusCode;
        this.code = code;
        this.fatal = fatal;
        this.url = url;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getCode() {
        return code;
    }

    /**
     * This unboxes the field safely: it starts as false and each constructor assigns it from a
     * primitive, so it is never null here.
     */
    public boolean isFatal() {
        return fatal;
    }

    public URL getUrl() {
        return url;
    }
}
