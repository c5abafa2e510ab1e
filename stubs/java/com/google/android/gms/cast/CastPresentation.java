// Stand-in for com.google.android.gms.cast.CastPresentation (Google Play services cast, not served by any registry).
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class CastPresentation extends Presentation {
    public CastPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }
}
