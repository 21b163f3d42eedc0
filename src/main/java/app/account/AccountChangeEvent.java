package app.account;

/**
 * The signed-in account changed: someone logged in or out.
 */
public class AccountChangeEvent {
}
