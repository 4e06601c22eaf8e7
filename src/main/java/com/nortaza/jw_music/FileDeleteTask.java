/*
 * Runs File.delete on paths[0] in doInBackground and passes its boolean result unchanged to the
 * callback in onPostExecute; any further paths are ignored.
 */
package com.nortaza.jw_music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its DeleteCallback whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is absent or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
