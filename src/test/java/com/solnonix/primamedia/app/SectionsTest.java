package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobilein.pm.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SectionsTest extends AppTest {

    /** Robolectric's ShadowTabHost keeps the tabs (and the current one) itself and adds no tab views. */
    @Test
    public void tabsAndPagerFollowEachOther() throws Exception {
        startInRegion();
        View sections = activity.getSupportFragmentManager().findFragmentByTag("dstack").getView();
        TabHost host = sections.findViewById(android.R.id.tabhost);
        ViewPager pager = sections.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        ShadowTabHost tabs = shadowOf(host);
        for (int i = 0; tabs.getSpecByTag("" + i) != null; i++) {
            titles.add(((TextView) shadowOf(tabs.getSpecByTag("" + i)).getIndicatorAsView()).getText().toString());
        }
        assertEquals(Arrays.asList("ГЛАВНОЕ", "СЮЖЕТЫ", "ФОТО", "ОБЩЕСТВО", "ЭКОНОМИКА", "СПОРТ"), titles);

        host.setCurrentTab(4); // what a tap on the tab does
        idle(100);
        assertEquals(4, pager.getCurrentItem());

        pager.setCurrentItem(1); // where a swipe to the left ends
        idle(100);
        assertEquals(1, host.getCurrentTab());
    }
}
