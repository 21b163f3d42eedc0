/*
 * Turns a server ValidationError into a localized message by matching its error code and field
 * name against the SignupErrorFields constants in a fixed order. A pair that matches no check is
 * logged and mapped to a generic unknown-error string. Strings come from the application instance,
 * so callers need no Context of their own.
 */
package app.signup;

import android.content.Context;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.util.BCLog;

import app.validation.SignupErrorFields;

/**
 * Maps known validation errors to user-visible messages.
 */
public class SignupErrorMessages {

  /**
   * Convert a given ValidationError to a human readable message
   */
  public static CharSequence toErrorMessage(ValidationError error) {
    Context context = FanApp.getInstance();
    final String code = error.getError();
    final String field = error.getField();

    // Each constant is the receiver of equals, so a null code or field fails every match and
    // reaches the fallback instead of throwing.
    if (SignupErrorFields.ERROR_INVALID.equals(code) &&
      SignupErrorFields.FIELD_EMAIL.equals(field)) {
      return context.getString(R.string.signup_error_invalid_email);
    }

    if (SignupErrorFields.ERROR_INVALID.equals(code) &&
      SignupErrorFields.FIELD_PASSWORD.equals(field)) {
      return context.getString(R.string.signup_error_invalid_password);
    }

    if (SignupErrorFields.ERROR_INCORRECT.equals(code) &&
      SignupErrorFields.FIELD_PASSWORD.equals(field)) {
      return context.getString(R.string.signup_error_incorrect_password);
    }

    if (SignupErrorFields.ERROR_NOT_ACCEPTED.equals(code) &&
      SignupErrorFields.FIELD_TERMS.equals(field)) {
      return context.getString(R.string.signup_error_terms_not_accepted);
    }

    if (SignupErrorFields.ERROR_IN_USE.equals(code) &&
      SignupErrorFields.FIELD_USERNAME.equals(field)) {
      return context.getString(R.string.signup_error_username_in_use);
    }

    if (SignupErrorFields.ERROR_INVALID.equals(code) &&
      SignupErrorFields.FIELD_USERNAME.equals(field)) {
      return context.getString(R.string.signup_error_invalid_username);
    }

    if (SignupErrorFields.ERROR_EXISTING_FAN.equals(code) &&
      SignupErrorFields.FIELD_EMAIL.equals(field)) {
      return context.getString(R.string.signup_error_existing_fan_with_email);
    }

    if (SignupErrorFields.ERROR_ALREADY_LINKED.equals(code) &&
      SignupErrorFields.FIELD_EMAIL.equals(field)) {
      return context.getString(R.string.signup_error_email_already_linked);
    }

    // This code shares the already-linked message with the previous check, so both email-linking
    // errors read the same to the user.
    if (SignupErrorFields.ERROR_LINKED_ELSEWHERE.equals(code) &&
      SignupErrorFields.FIELD_EMAIL.equals(field)) {
      return context.getString(R.string.signup_error_email_already_linked);
    }

    // Otherwise, we don't have a known error response, log for debug
    BCLog.rootLog.error(error, "Unknown validation error:", code, "for field:", field);

    // Returned for any pair not listed above, including a known code on another field, such as an
    // invalid code on the terms field.
    return context.getString(R.string.error_unknown);
  }

}
