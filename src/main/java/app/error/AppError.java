/*
 * A Throwable subtype that adds no fields or methods of its own.
 */
package app.error;

public class AppError extends Throwable {}
