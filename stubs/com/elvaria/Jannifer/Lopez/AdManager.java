// Stands in for the ad service: no ad SDK is on the class path, so it shows no ad and leaves
// the screen's ad container empty.
package com.elvaria.Jannifer.Lopez;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    /** Would load an ad into container; the stand-in shows none. */
    static void load(Activity activity, LinearLayout container) {
    }

    /** Would request fresh ads. */
    static void refresh() {
    }
}
