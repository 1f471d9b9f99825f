/*
 * Checks the subjects page, tab index 1: rows show subject titles, tapping one puts a news screen
 * on top headed by that title and listing its news, and back returns to the same sections
 * fragment; a second test uses a region without subjects and expects the empty-state message.
 */
package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Subject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SubjectsTest extends AppTest {

    @Test
    public void subjectRowOpensItsNewsAndBackReturns() throws Exception {
        startInRegion();
        Fragment sections = top();
        ListView list = tabList(1);
        // Two rows are expected for this region, the first matching the first stored subject.
        await(() -> list.getChildCount() == 2);
        Subject subject = DataManager.getSubjects(activity).get(0);
        assertEquals(subject.title, text(list.getChildAt(0), R.id.title));

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        View news = top().getView();
        assertEquals(subject.title, text(news, R.id.header_title));
        ListView items = news.findViewById(android.R.id.list);
        await(() -> items.getChildCount() > 0);
        assertEquals(subject.TitleOfNewsItem, text(items.getChildAt(0), R.id.title));

        news.findViewById(R.id.back).performClick();
        idle(100);
        assertEquals(sections, top());
    }

    /** With updates on opening off, a page made after the region data came shows what is stored. */
    @Test
    public void aRegionWithoutSubjectsSaysSoWithoutADownload() throws Exception {
        // Set before start so opening the app does not download, and pages show only what is
        // stored.
        SettingsManager.setOnEnterUpdateEnabled(RuntimeEnvironment.getApplication(), false);
        DataManager.setRegion(RuntimeEnvironment.getApplication(), "77"); // west.example has no subjects
        start();
        await(() -> DataManager.getRegionTitle(activity) != null && activity.findViewById(android.R.id.list) != null);
        idle(300);
        ViewPager pager = top().getView().findViewById(R.id.pager);
        // Jumps without animation to the last page, so the subjects page is built again after the
        // region data came.
        pager.setCurrentItem(5, false); // where swipes to the last rubric end: the subjects page goes
        ListView list = tabList(1);
        String none = activity.getString(R.string.no_subjects);
        await(() -> ArticleTest.text(top().getView(), none) != null && ArticleTest.text(top().getView(), none).isShown());
        assertEquals(0, list.getCount());
    }

    /**
     * Throws if the id is absent or not a TextView, which fails the test.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
