package com.solnonix.primamedia.app;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.DataManager.MoreType;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.fragment.NewsSectionsFragment.SectionsPagerAdapter;
import com.solnonix.primamedia.app.view.TabView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SectionsTest extends AppTest {

    private View sections;
    private TabHost host;
    private ViewPager pager;

    /** Starts in the located region, where the sections screen opens. */
    private void startInSections() throws Exception {
        startInRegion();
        sections = top().getView();
        host = sections.findViewById(android.R.id.tabhost);
        pager = sections.findViewById(R.id.pager);
    }

    @Test
    public void tabsAndPagerFollowEachOther() throws Exception {
        startInSections();
        TabView strip = sections.findViewById(android.R.id.tabs);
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

    /** Region data after a rubric before the shown one was switched off: the tab, pager and page follow the shown rubric. */
    @Test
    public void aRubricSwitchedOffBeforeTheShownOneMovesTabPagerAndPageTogether() throws Exception {
        startInSections();
        tabList(4);
        SettingsManager.setCategoryEnabled(activity, "11", false);
        DataManager.downloadRegionData(activity);
        await(() -> host.getTabWidget().getTabCount() == 5);
        idle(300);
        assertEquals(3, host.getCurrentTab());
        assertEquals(3, pager.getCurrentItem());
        String first = null;
        for (News n : DataManager.moreForType(activity, MoreType.category, "12", null)) {
            if (!n.IsMain && first == null) first = n.Title;
        }
        ListView page = ((SectionsPagerAdapter) pager.getAdapter()).getCachedFragment(3).getView().findViewById(android.R.id.list);
        await(() -> page.getChildCount() > 1);
        assertEquals(first, ((TextView) row(page, 1).findViewById(R.id.title)).getText().toString());
    }

    /** Region data that comes while the app is in the background (its state saved) leaves the tabs in step. */
    @Test
    public void regionDataInTheBackgroundLeavesTabsAndPagerInStep() throws Exception {
        startInSections();
        tabList(1);
        controller.pause().stop();
        DataManager.downloadRegionData(activity);
        await(() -> host.getCurrentTab() == 0);
        controller.restart().resume();
        pager.setCurrentItem(2);
        idle(100);
        assertEquals(2, host.getCurrentTab());
    }
}
