package jp.gr.java_conf.kino.walkroid;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;

import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void launchShowsThreeTabsStartsTheServiceAndRemovesTheAd() {
        MainActivity activity = launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_steps), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.tab_log), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.tab_settings), tabs.getTabAt(2).getText());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), started.getComponent().getClassName());
        assertNull(activity.findViewById(R.id.adView));
    }
}
