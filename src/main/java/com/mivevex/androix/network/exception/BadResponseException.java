/*
 * Empty checked exception, told apart from its siblings only by type.
 */
package com.mivevex.androix.network.exception;

public class BadResponseException extends Exception { }
