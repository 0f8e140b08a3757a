package ru.belmetro.ctrlmanager;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost and TabSpec run instead of Robolectric's shadows, as the app's tab screens expect. */
@Implements(TabHost.class)
public class PlainTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }
}
