package com.melvaro.suara.burung.kutilang.mp3;

import android.os.AsyncTask;

/**
 * A background lookup for the track info sheet. The activity keeps the running one so that it can
 * cancel it; a cancelled lookup delivers nothing, since AsyncTask then skips onPostExecute.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
