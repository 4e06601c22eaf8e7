package com.nortaza.jw_music;

import android.os.AsyncTask;

/**
 * A lookup that runs in the background and hands its result to the UI thread. The screens keep the
 * running one only to cancel it.
 */
abstract class BackgroundTask2<Params, Result> extends AsyncTask<Params, Void, Result> {
}
