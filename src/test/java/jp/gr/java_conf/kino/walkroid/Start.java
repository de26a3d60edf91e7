package jp.gr.java_conf.kino.walkroid;

import android.graphics.Rect;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command, left out of the test run: a phone's launcher starts the app in
 * Robolectric, its host here, and this prints what the screen then shows.
 */
public class Start extends AppTest {
    @Test
    public void run() {
        MainActivity activity = launch();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(tabs.getTabAt(i).isSelected() ? " [" : "  ")
                    .append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? "]" : "");
        }
        screen.append("\nPage:");
        appendTexts(activity.findViewById(R.id.container), screen);
        System.out.println(screen);
    }

    private static void appendTexts(View view, StringBuilder screen) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
