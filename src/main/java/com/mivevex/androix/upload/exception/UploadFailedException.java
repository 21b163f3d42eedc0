/*
 * Signals a failed upload as an IOException; it has only the default constructor, so it carries no
 * message or cause.
 */
package com.mivevex.androix.upload.exception;

import java.io.IOException;

public class UploadFailedException extends IOException {}
