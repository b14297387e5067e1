// Stand-in for the hubjs tracker library's query parameter names (org.hubjs.sdk.QueryParams), which
// no registry serves. Only the names the SDK reads, plus DOWNLOAD for the item TrackHelper builds.
package org.hubjs.sdk;

public enum QueryParams {
    SESSION_START,
    FIRST_VISIT_TIMESTAMP,
    PREVIOUS_VISIT_TIMESTAMP,
    DOWNLOAD
}
