/*
 * Shows the app's main screen: a banner ad loaded once at creation, and a TabHost whose two tabs
 * each run a full activity, search first and settings second. Each tab uses an inflated custom
 * layout as its indicator in place of a text label.
 */
package ralneza.com.musicloader;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Banner AD
        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        View searchBar = LayoutInflater.from(this).inflate(R.layout.tab_bar_search, null);
        View settingBar = LayoutInflater.from(this).inflate(R.layout.tab_bar_settings, null);


        TabHost.TabSpec searchHost = tabHost.newTabSpec("searchHost");
        searchHost.setIndicator(searchBar);
        // Tab content is an Intent, so the TabHost starts SearchActivity inside this activity
        // instead of swapping plain views.
        searchHost.setContent(new Intent(this, SearchActivity.class));
        tabHost.addTab(searchHost);

        TabHost.TabSpec settingHost = tabHost.newTabSpec("settingHost");
        settingHost.setIndicator(settingBar);
        settingHost.setContent(new Intent(this, SettingsActivity.class));
        tabHost.addTab(settingHost);

        // Indexes 0 and 1 follow the order addTab was called; clearing the backgrounds leaves only
        // the custom indicator layouts visible.
        tabHost.getTabWidget().getChildTabViewAt(0).setBackgroundDrawable(null);
        tabHost.getTabWidget().getChildTabViewAt(1).setBackgroundDrawable(null);
    }
}
