/*
 * Callbacks for a member fetch: start, then entry and navigation results.
 */
package com.selreto.helpers;

public interface FetchMembersListener {
    void onStartFetchMembers();
    void onFinishFetchMembers(boolean canEnter, boolean navigateToTimelineActivity,
                              String targetSharedGroupIdentifier);
}
