package codec.runtime;

/** Told whether an operation succeeded or failed. */
public interface Listener {
  void onSuccess();

  void onFailure();
}
