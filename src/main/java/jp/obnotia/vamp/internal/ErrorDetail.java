/*
 * Fluent holder of an error message; getMessage returns null until withMessage is called.
 */
package jp.obnotia.vamp.internal;

public class ErrorDetail {
    private String message;

    public ErrorDetail withMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }
}
