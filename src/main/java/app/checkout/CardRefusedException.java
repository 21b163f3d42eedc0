package app.checkout;

/**
 * Specific card declined.
 */
public class CardRefusedException extends CardDeclinedException {
}
