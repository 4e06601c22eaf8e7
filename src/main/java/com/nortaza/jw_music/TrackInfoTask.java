package com.nortaza.jw_music;

import android.os.AsyncTask;

/**
 * A track-info lookup for the info dialog, as the screens and the dialog's cancel listeners hold
 * it. It runs in the background and hands its result to the UI thread. The screens keep the
 * running one only to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
