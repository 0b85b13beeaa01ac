/*
 * Checks the search tab against StandInServer's catalogue: the list shown on opening, a keyword
 * typed into the toolbar's field, and that the field opens again after a search. Each test reaches
 * SearchActivity through SplashScreen and MainActivity by way of Phone.
 */
package ralneza.com.musicloader;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        search = (SearchActivity) Phone.main(Phone.splash()).getCurrentActivity();
    }

    /**
     * Renders row i afresh and joins its title and duration with one space, as in "Summer Breeze
     * 03:20".
     */
    private String row(int i) {
        View row = search.trackListView.getAdapter().getView(i, null, search.trackListView);
        return ((TextView) row.findViewById(R.id.trackTitle)).getText() + " "
                + ((TextView) row.findViewById(R.id.trackDuration)).getText();
    }

    private void tapSearchIcon() {
        ((Toolbar) search.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(R.id.action_search, 0);
    }

    /** Taps the toolbar's search icon, types the keyword and sends it with the IME search action. */
    private void search(String keyword) throws Exception {
        tapSearchIcon();
        EditText searchText = (EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.searchText);
        searchText.setText(keyword);
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search counts as done once progressBar2 is gone. waitFor gives up after ten seconds
        // without failing, so the asserts that follow catch a search that never ended.
        Phone.waitFor(() -> search.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
    }

    @Test
    public void opensWithThePopularTracks() {
        ListAdapter tracks = search.trackListView.getAdapter();
        // The id that SplashScreen stored; each stream URL must carry it as its client_id
        // parameter.
        String clientID = PreferenceManager.getDefaultSharedPreferences(search).getString(search.clientKEY, null);

        assertEquals(3, tracks.getCount());
        assertEquals("Summer Breeze 03:20", row(0));
        assertEquals("Gece Yarısı Şarkısı 03:05", row(1));
        // 62:03 shows minutes past 59 are kept as minutes, not turned into hours.
        assertEquals("Night Drive Mix 62:03", row(2));
        for (int i = 0; i < tracks.getCount(); i++)
            assertTrue(((Tracks) tracks.getItem(i)).streamUrl.endsWith("/stream?client_id=" + clientID));
    }

    @Test
    public void aKeywordReplacesTheListAndOneWithNoMatchHidesIt() throws Exception {
        search("piano");
        assertEquals(1, search.trackListView.getAdapter().getCount());
        assertEquals("Rainy Piano 01:35", row(0));

        // With no match the list itself is hidden, not left showing the piano result, and the
        // progress bar is gone too.
        search("no such track");
        assertEquals(View.GONE, search.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.GONE, search.trackListView.getVisibility());
    }

    @Test
    public void theSearchFieldOpensAgainOnTheFirstTapAfterASearch() throws Exception {
        search("piano");
        // After a search the field is closed, and one tap on the icon must open it again.
        assertFalse(search.getSupportActionBar().getCustomView().isShown());

        tapSearchIcon();
        assertTrue(search.getSupportActionBar().getCustomView().isShown());
    }
}
