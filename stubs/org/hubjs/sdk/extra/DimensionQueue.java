// Stand-in for the hubjs tracker library's custom dimension queue
// (org.hubjs.sdk.extra.DimensionQueue), which no registry serves. The SDK only constructs it, so
// it only keeps its tracker.
package org.hubjs.sdk.extra;

import org.hubjs.sdk.Tracker;

public class DimensionQueue {

    private final Tracker mTracker;

    public DimensionQueue(Tracker tracker) {
        mTracker = tracker;
    }
}
