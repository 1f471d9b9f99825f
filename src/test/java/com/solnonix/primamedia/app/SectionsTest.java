package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.view.TabView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SectionsTest extends AppTest {

    @Test
    public void tabsAndPagerFollowEachOther() throws Exception {
        startInRegion();
        View sections = activity.getSupportFragmentManager().findFragmentByTag("dstack").getView();
        TabHost host = sections.findViewById(android.R.id.tabhost);
        TabView strip = sections.findViewById(android.R.id.tabs);
        ViewPager pager = sections.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getTabCount(); i++) {
            titles.add(((TextView) strip.getChildTabViewAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("ГЛАВНОЕ", "СЮЖЕТЫ", "ФОТО", "ОБЩЕСТВО", "ЭКОНОМИКА", "СПОРТ"), titles);
        // The strip (in its scroll view) is laid out above the pager.
        View scroll = (View) strip.getParent();
        assertTrue(strip.getHeight() > 0);
        assertTrue(scroll.getBottom() <= pager.getTop());

        strip.getChildTabViewAt(4).performClick();
        idle(100);
        assertEquals(4, pager.getCurrentItem());

        pager.setCurrentItem(1); // where a swipe to the left ends
        idle(100);
        assertEquals(1, host.getCurrentTab());
        assertTrue(strip.getChildTabViewAt(1).isSelected());
    }
}
