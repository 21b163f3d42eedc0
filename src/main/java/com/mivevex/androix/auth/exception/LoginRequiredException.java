/*
 * Checked exception with no members of its own, so callers must declare or catch it.
 */
package com.mivevex.androix.auth.exception;

public class LoginRequiredException extends Exception {}
