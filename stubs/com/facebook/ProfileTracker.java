// Stand-in for the Facebook SDK's ProfileTracker: told when the current Profile changes while tracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, whose constructor starts tracking, a tracker here hears of changes only after
 * startTracking.
 */
public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<ProfileTracker>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!tracking.contains(this)) {
            tracking.add(this);
        }
    }

    public void stopTracking() {
        tracking.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : new ArrayList<ProfileTracker>(tracking)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
