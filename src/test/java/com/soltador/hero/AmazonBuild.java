package com.soltador.hero;

import android.content.res.Resources;

/** The app's resources as an Amazon build has them: isAppForAmazon is "true". */
final class AmazonBuild {
    /**
     * A copy of the given resources where only isAppForAmazon reads "true". Every other id falls
     * through.
     */
    static Resources of(Resources r) {
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.isAppForAmazon ? "true" : super.getString(id);
            }
        };
    }
}
