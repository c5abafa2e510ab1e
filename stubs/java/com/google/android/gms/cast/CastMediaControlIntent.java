// Stand-in for com.google.android.gms.cast.CastMediaControlIntent (Google Play services cast, not served by any registry).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    /**
     * Null gives "/null" here; the library throws.
     */
    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
