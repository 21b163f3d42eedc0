/*
 * Delays SearchView text changes and hands a query to the listener only once the text has stayed
 * unchanged for 250 ms. Each change cancels the pending timer and starts a new one. When a timer
 * finishes, deliverQuery clears it and calls the listener.
 */
package app.navigation;

import android.os.CountDownTimer;
import android.widget.SearchView;

public class DebouncedSearchListener implements SearchView.OnQueryTextListener {

  public interface QueryListener {
    void onQuery(String query);
  }

  public QueryListener listener;
  public CountDownTimer debounceTimer;

  public DebouncedSearchListener(QueryListener listener) {
    this.listener = listener;
  }

  /**
   * If the query does not change for 250ms, then deliver the query.
   */
  public void startDebounce(final String query) {
    // Cancelling first means typing "a", "ab" within 250 ms delivers only "ab".
    if (debounceTimer != null) {
      debounceTimer.cancel();
    }
    debounceTimer = new CountDownTimer(250L, 250L) {
      @Override
      public void onFinish() {
        deliverQuery(query);
      }

      @Override
      public void onTick(long millisUntilFinished) {

      }
    };
    debounceTimer.start();
  }

  public void deliverQuery(String query) {
    // Called directly, this also drops any pending timer so an older query is not delivered later.
    if (debounceTimer != null) {
      debounceTimer.cancel();
      debounceTimer = null;
    }
    if (listener != null) {
      listener.onQuery(query);
    }
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    startDebounce(newText);
    return false;
  }
}
