// Host part (robolectric.properties): Robolectric's own TabHost shadow keeps tabs in a list and
// adds no tab views; this empty shadow replaces it so TabHost runs its real code, as on Android.
package com.lanmenix.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Likewise for the tab specs, whose indicators Robolectric's shadow keeps to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
