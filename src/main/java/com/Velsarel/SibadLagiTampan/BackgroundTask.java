package com.Velsarel.SibadLagiTampan;

import android.os.AsyncTask;

/**
 * A track-info lookup: runs off the main thread and reports on it. A screen keeps the running one
 * so that cancelling the wait dialog cancels it.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
