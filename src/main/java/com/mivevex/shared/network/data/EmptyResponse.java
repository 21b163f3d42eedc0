package com.mivevex.shared.network.data;

import com.mivevex.shared.data.ValidationError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every API response: the error fields any answer may carry. A successful answer leaves
 * them unset.
 */
public class EmptyResponse {

    private boolean mError;
    private String mErrorMessage;
    private String mErrorCode;
    /**
     * Each entry holds a "field" and an "error" code.
     */
    private List<Map<String, String>> mValidationErrors;

    public boolean isError() {
        return mError;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Null when the answer has no validation errors.
     */
    public List<ValidationError> getValidationErrors() {
        if (mValidationErrors == null) {
            return null;
        }
        List<ValidationError> errors = new ArrayList<>(mValidationErrors.size());
        for (Map<String, String> error : mValidationErrors) {
            errors.add(new ValidationError(error.get("field"), error.get("error")));
        }
        return errors;
    }

    /**
     * The first validation error's code, or the error message when there is none.
     */
    public String getFirstValidationError() {
        if (mValidationErrors != null && !mValidationErrors.isEmpty()) {
            return mValidationErrors.get(0).get("error");
        }
        return mErrorMessage;
    }
}
