package com.nortaza.jw_music;

/**
 * A track-info lookup for the info dialog, as Audio77277, Audio77318 and the dialog's cancel
 * listeners hold it.
 */
abstract class TrackInfoTask<Params, Result> extends BackgroundTask2<Params, Result> {
}
