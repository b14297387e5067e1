// Stand-in for the hubjs tracker library's configuration (org.hubjs.sdk.TrackerBuilder), which no
// registry serves. It keeps the API URL as given and the site id; nothing is fetched or sent.
package org.hubjs.sdk;

import android.content.Context;

public class TrackerBuilder {

    private final String mApiUrl;
    private final int mSiteId;

    private TrackerBuilder(String apiUrl, int siteId) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId);
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public int getSiteId() {
        return mSiteId;
    }

    public Tracker build(Context context) {
        return new Tracker(context, this);
    }
}
