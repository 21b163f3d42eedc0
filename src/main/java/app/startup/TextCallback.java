package app.startup;

/**
 * A screen that takes text handed to the app from outside, such as a search or voice query.
 */
public interface TextCallback {
  void onResult(String text);
}
