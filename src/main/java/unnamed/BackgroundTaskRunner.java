/*
 * Runs a BackgroundTask through AsyncTask: execute gets the arguments on a worker thread, and
 * onResult gets its return value on the main thread. running is true in between.
 */
package unnamed;

import android.os.AsyncTask;

public class BackgroundTaskRunner extends AsyncTask<Object, Void, Object> {

    private BackgroundTask task;
    private boolean running;

    public BackgroundTaskRunner(BackgroundTask task) {
        this.task = task;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return task.execute(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        running = false;
        task.onResult(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
