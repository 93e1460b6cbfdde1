package com.dev.app.amal.mahire;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A screen keeps its running task in one field of this type and
 * cancels it from the progress dialog and from onDestroy. Each task reads in the background and
 * hands its result to its listener on the UI thread, never after cancel(true).
 */
public abstract class InfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
