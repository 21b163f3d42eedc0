package app.checkout;

/**
 * Specific card declined.
 */
public class GenericCardDeclinedException extends CardDeclinedException {
}
