package app.account;

/**
 * Someone logged in; also an account change.
 */
public class LoggedInEvent extends AccountChangeEvent {
}
