// The host's set-up: on a device TabHost and TabHost.TabSpec run their own framework code, so the
// tab indicators go into the app's TabWidget (view/TabView). Robolectric's stock ShadowTabHost keeps
// the tabs itself and adds no tab views; these two shadows replace it and its ShadowTabSpec and
// change nothing, so the framework code runs. robolectric.properties lists them for every test and
// for the start launcher.
package portal;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public class TabHostShadows {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
