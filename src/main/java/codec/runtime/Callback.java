package codec.runtime;

/** Called when an event happened or failed. */
public interface Callback {
  void onEvent();

  void onFailure();
}
