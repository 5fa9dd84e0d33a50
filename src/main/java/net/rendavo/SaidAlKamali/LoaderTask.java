package net.rendavo.SaidAlKamali;

import android.os.AsyncTask;

/**
 * A track info lookup that a list screen keeps while its progress dialog shows, so that it can
 * cancel it. Each task hands its result to its callback in onPostExecute, on the main thread, and
 * never after cancel(true).
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
