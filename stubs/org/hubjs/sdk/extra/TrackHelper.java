// Stand-in for the hubjs tracker library's tracking helper (org.hubjs.sdk.extra.TrackHelper), which
// no registry serves. Only track().download().with(tracker): it builds a download item for the app
// (package and version code) on the tracker's default values and tracks it.
package org.hubjs.sdk.extra;

import android.content.Context;
import android.content.pm.PackageManager;

import org.hubjs.sdk.QueryParams;
import org.hubjs.sdk.TrackMe;
import org.hubjs.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Download download() {
        return new Download();
    }

    public static class Download {

        /**
         * The item's DOWNLOAD value is http://<package>:<versionCode>; the version code is 0 if
         * the package lookup fails.
         */
        public void with(Tracker tracker) {
            Context context = tracker.getContext();
            int versionCode = 0;
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TrackMe trackMe = new TrackMe(tracker.getDefaultTrackMe())
                    .set(QueryParams.DOWNLOAD, "http://" + context.getPackageName() + ":" + versionCode);
            tracker.track(trackMe);
        }
    }
}
