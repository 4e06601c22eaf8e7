package com.nortaza.jw_music;

/**
 * A background lookup as Audio77255 and Audio77283 hold it.
 */
abstract class BackgroundTask2<Params, Result> extends BackgroundTask<Params, Result> {
}
