// Stand-in for the hubjs tracker (org.hubjs.sdk.Tracker), which no registry serves. It computes the
// default item's visit values from the app's SharedPreferences, passes each tracked item through
// the registered callbacks and keeps it in a list. Nothing is sent.
package org.hubjs.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private static final String TAG = Tracker.class.getName();
    private static final String PREFS_NAME = "org.hubjs.sdk";
    private static final String PREF_FIRST_VISIT = "tracker.firstvisit";
    private static final String PREF_PREVIOUS_VISIT = "tracker.previousvisit";

    private final Context mContext;
    private final String mApiUrl;
    private final int mSiteId;
    private final TrackMe mDefaultTrackMe = new TrackMe();
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final List<TrackMe> mTracked = new ArrayList<>();

    /**
     * The session starts now. The first visit is stored once; the previous visit is the start of
     * the last session, and this session becomes the previous one for the next. Timestamps are in
     * seconds.
     */
    Tracker(Context context, TrackerBuilder builder) {
        mContext = context.getApplicationContext();
        mApiUrl = builder.getApiUrl();
        mSiteId = builder.getSiteId();
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long firstVisit = prefs.getLong(PREF_FIRST_VISIT, -1);
        long previousVisit = prefs.getLong(PREF_PREVIOUS_VISIT, -1);
        if (firstVisit == -1) {
            firstVisit = now;
        }
        prefs.edit().putLong(PREF_FIRST_VISIT, firstVisit).putLong(PREF_PREVIOUS_VISIT, now).apply();

        mDefaultTrackMe.set(QueryParams.SESSION_START, String.valueOf(now));
        mDefaultTrackMe.set(QueryParams.FIRST_VISIT_TIMESTAMP, String.valueOf(firstVisit));
        // Left unset on the first visit.
        if (previousVisit != -1) {
            mDefaultTrackMe.set(QueryParams.PREVIOUS_VISIT_TIMESTAMP, String.valueOf(previousVisit));
        }
        Log.i(TAG, "tracker for site " + mSiteId + " at " + mApiUrl + ", defaults " + mDefaultTrackMe);
    }

    public Context getContext() {
        return mContext;
    }

    public TrackMe getDefaultTrackMe() {
        return mDefaultTrackMe;
    }

    /**
     * Callbacks run in the order added, each on the result of the one before.
     */
    public void addTrackingCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void track(TrackMe trackMe) {
        for (Callback callback : mCallbacks) {
            trackMe = callback.onTrack(trackMe);
        }
        mTracked.add(trackMe);
    }

    /**
     * Every item tracked so far, oldest first.
     */
    public List<TrackMe> getTracked() {
        return mTracked;
    }

    public interface Callback {
        TrackMe onTrack(TrackMe trackMe);
    }
}
