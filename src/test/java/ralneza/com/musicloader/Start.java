/*
 * Runs the app as the tests do, from SplashScreen to the search tab, and prints the tab labels,
 * the current tab tag and activity, and each row's title and duration. There are no asserts, so it
 * fails only if a step throws or a cast fails.
 */
package ralneza.com.musicloader;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as a phone would, from SplashScreen to the search tab's list, and
 * prints what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Phone.start();
        MainActivity main = Phone.main(Phone.splash());
        TabHost tabHost = main.getTabHost();
        TabWidget tabs = tabHost.getTabWidget();
        StringBuilder screen = new StringBuilder("\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++)
            screen.append(" [").append(((TextView) tabs.getChildTabViewAt(i)).getText()).append("]");
        screen.append("\nShowing: ").append(tabHost.getCurrentTabTag())
                .append(" (").append(main.getCurrentActivity().getClass().getSimpleName()).append(")\n");
        // The cast holds because the first tab's activity is SearchActivity, which Phone.main also
        // relies on.
        SearchActivity search = (SearchActivity) main.getCurrentActivity();
        ListAdapter rows = search.trackListView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows come from the adapter rather than from the ListView's children, so rows the
            // list has not laid out are printed too.
            View row = rows.getView(i, null, search.trackListView);
            screen.append("  ").append(((TextView) row.findViewById(R.id.trackTitle)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.trackDuration)).getText()).append("\n");
        }
        System.out.println(screen);
    }
}
