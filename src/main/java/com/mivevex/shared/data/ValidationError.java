package com.mivevex.shared.data;

/**
 * A field the server rejected, and why (see SignupErrorFields for the codes).
 */
public class ValidationError extends Exception {
    private final String field;
    private final String error;

    public ValidationError(String field, String error) {
        super(field + ": " + error);
        this.field = field;
        this.error = error;
    }

    public String getField() {
        return field;
    }

    public String getError() {
        return error;
    }
}
