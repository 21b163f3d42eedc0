package tasks;

import com.mivevex.shared.util.AsyncTask;

/**
 * An AsyncTask whose work may throw: a failure is kept in mThrowable and onPostExecute still runs
 * (with a null result), so callers check mThrowable there.
 */
public abstract class BackgroundTask<Result> extends AsyncTask<Void, Void, Result> {

    public Throwable mThrowable;

    public abstract Result doInBackground() throws Exception;

    @Override
    public final Result doInBackground(Void... params) {
        try {
            return doInBackground();
        } catch (Exception e) {
            mThrowable = e;
            return null;
        }
    }
}
