/*
 * String constants with no behaviour: the FIELD_ group names the input an error is about and the
 * ERROR_ group names the kind of error, so callers compare the strings they receive against these.
 */
package app.validation;

/**
 * The field names and error codes of the validation errors the sign-up and login calls return.
 */
public final class SignupErrorFields {
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_TERMS = "terms";

    public static final String ERROR_INVALID = "invalid";
    public static final String ERROR_INCORRECT = "incorrect";
    public static final String ERROR_NOT_ACCEPTED = "not_accepted";
    public static final String ERROR_IN_USE = "in_use";
    public static final String ERROR_EXISTING_FAN = "existing_fan";
    public static final String ERROR_ALREADY_LINKED = "already_linked";
    public static final String ERROR_LINKED_ELSEWHERE = "linked_elsewhere";

    /**
     * The private constructor keeps the class from being instantiated, so it is only used through
     * its static fields.
     */
    private SignupErrorFields() {}
}
