// Stand-in for the hubjs tracker library's tracked item (org.hubjs.sdk.TrackMe), which no registry
// serves. A map of QueryParams to string values.
package org.hubjs.sdk;

import java.util.EnumMap;
import java.util.Map;

public class TrackMe {

    private final Map<QueryParams, String> mValues = new EnumMap<>(QueryParams.class);

    public TrackMe() {
    }

    /**
     * A new item that starts with the values of base.
     */
    public TrackMe(TrackMe base) {
        mValues.putAll(base.mValues);
    }

    public TrackMe set(QueryParams key, String value) {
        mValues.put(key, value);
        return this;
    }

    /**
     * Null when the value was never set.
     */
    public String get(QueryParams key) {
        return mValues.get(key);
    }

    @Override
    public String toString() {
        return "TrackMe" + mValues;
    }
}
