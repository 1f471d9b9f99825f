package com.solnonix.primamedia.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.Subject;

import org.junit.Test;

public class SubjectsTest extends AppTest {

    @Test
    public void subjectRowOpensItsNewsAndBackReturns() throws Exception {
        startInRegion();
        Fragment sections = top();
        ListView list = tabList(1);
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

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
