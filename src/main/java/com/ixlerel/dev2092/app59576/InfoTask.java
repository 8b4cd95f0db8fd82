package com.ixlerel.dev2092.app59576;

import android.os.AsyncTask;

/**
 * Base of the background track-info lookups; a screen keeps the running one so it can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
