/*
 * Checks that MainActivity, reached through SplashScreen, shows a Search tab and then a Settings
 * tab. It checks that the search activity shows first and that tapping the second tab switches to
 * a shown SettingsActivity.
 */
package ralneza.com.musicloader;

import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsSearchThenSettingsInTwoTabs() throws Exception {
        Phone.start();
        MainActivity main = Phone.main(Phone.splash());
        TabHost tabHost = main.getTabHost();
        TabWidget tabs = tabHost.getTabWidget();

        assertEquals(2, tabs.getTabCount());
        assertEquals("Search", ((TextView) tabs.getChildTabViewAt(0)).getText().toString());
        assertEquals("Settings", ((TextView) tabs.getChildTabViewAt(1)).getText().toString());
        assertNull(tabs.getChildTabViewAt(1).getBackground());
        assertTrue(main.getCurrentActivity() instanceof SearchActivity);
        // isShown also needs every ancestor visible and attached, so this checks that the tab's
        // window is really on screen, not just created.
        assertTrue(main.getCurrentActivity().getWindow().getDecorView().isShown());

        // The click goes through TabHost, whose LocalActivityManager shadow in Phone starts
        // SettingsActivity on its first use.
        tabs.getChildTabViewAt(1).performClick();

        assertEquals(1, tabHost.getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof SettingsActivity);
        assertTrue(main.getCurrentActivity().getWindow().getDecorView().isShown());
    }
}
