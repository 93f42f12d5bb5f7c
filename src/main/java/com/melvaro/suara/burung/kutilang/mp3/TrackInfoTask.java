package com.melvaro.suara.burung.kutilang.mp3;

import android.os.AsyncTask;

abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
