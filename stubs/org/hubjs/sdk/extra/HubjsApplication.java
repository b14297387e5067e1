// Stand-in for the hubjs tracker library's Application base class
// (org.hubjs.sdk.extra.HubjsApplication), which no registry serves. It builds the Tracker once from
// the subclass's TrackerBuilder.
package org.hubjs.sdk.extra;

import android.app.Application;

import org.hubjs.sdk.Tracker;
import org.hubjs.sdk.TrackerBuilder;

public abstract class HubjsApplication extends Application {

    private Tracker mTracker;

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = onCreateTrackerConfig().build(this);
        }
        return mTracker;
    }

    public abstract TrackerBuilder onCreateTrackerConfig();
}
