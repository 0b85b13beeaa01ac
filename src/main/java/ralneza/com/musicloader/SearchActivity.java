/*
 * Lists tracks from the SoundCloud tracks search API and plays a tapped one in a PlayerFragment.
 * On creation it fetches 100 results for "popular"; the toolbar search item swaps in a text field
 * whose search action fetches results for the typed keyword. fetchTracks queues a Volley request,
 * parses the JSON array into Tracks, and hands the list to SearchAdapter, whose rows pass the
 * whole list and their index to the player so next and previous work. Stream URLs carry the client
 * id that the splash screen saved in shared preferences.
 */
package ralneza.com.musicloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private MenuItem mSearchAction;
    /**
     * True while the custom search field is in the toolbar; handleMenuSearch and onBackPressed
     * branch on it.
     */
    private boolean isSearchOpened = false;
    private EditText searchText;
    /**
     * Preference key, read from a string resource, under which the client id is stored.
     */
    String clientKEY;
    SharedPreferences preferences;
    private ProgressBar progressBar;
    private ImageLoader imageLoader;
    ListView trackListView;
    /**
     * Set once the first row tap has added the PlayerFragment; later taps reuse it by its tag.
     */
    boolean playerAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        clientKEY = getResources().getString(R.string.clientKEY);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        imageLoader = CustomVolleyRequest.getInstance(getApplicationContext()).getImageLoader();
        trackListView = (ListView) findViewById(R.id.trackList);
        fetchTracks("popular", 100, progressBar, trackListView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so the search icon can be swapped between the search and clear drawables.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                handleMenuSearch();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the search field. Closing hides the keyboard and brings back the title; opening
     * installs the app_bar_search layout as a custom view, stretches the field across the toolbar,
     * focuses it, shows the keyboard and turns the icon into clear.
     */
    protected void handleMenuSearch() {
        final ActionBar action = getSupportActionBar();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (isSearchOpened) {
            // searchText is set here, since isSearchOpened is only true after the open branch has
            // assigned it.
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

            action.setDisplayShowCustomEnabled(false);
            action.setDisplayShowTitleEnabled(true);

            mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.search_icon_selected));

            isSearchOpened = false;
        } else {
            action.setDisplayShowCustomEnabled(true);
            action.setCustomView(R.layout.app_bar_search);
            action.setDisplayShowTitleEnabled(false);

            // The field is fetched again on each opening, because setCustomView with a layout id
            // inflates a fresh layout each time.
            searchText = (EditText) action.getCustomView().findViewById(R.id.searchText);

            // Layout Params
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.MATCH_PARENT,
                    Toolbar.LayoutParams.MATCH_PARENT);
            searchText.setLayoutParams(params);

            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action runs a query; other editor actions return
                    // false and fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                        mSearchAction.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.search_icon_selected));
                        // Hides the field after a search and marks it closed, so the next menu
                        // tap opens it again and back leaves.
                        action.setDisplayShowCustomEnabled(false);
                        action.setDisplayShowTitleEnabled(true);
                        isSearchOpened = false;

                        // An empty keyword is still sent, encoded as an empty q parameter.
                        String keyword = searchText.getText().toString();
                        Log.d("kelime", keyword);
                        doSearch(keyword);


                        handled = true;
                    }
                    return handled;
                }
            });

            searchText.requestFocus();
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);

            mSearchAction.setIcon(getResources().getDrawable(R.drawable.clear));

            isSearchOpened = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search field and only leaves the screen when none is open.
        if (isSearchOpened)
            handleMenuSearch();
        else
            super.onBackPressed();
    }

    private void doSearch(String query) {
        fetchTracks(query, 100, progressBar, trackListView);
    }

    /**
     * Each call uses the app's one Volley queue and starts a new result list; the list view stays
     * hidden until at least one track is parsed.
     */
    public void fetchTracks(String query, int limit, final ProgressBar progressBar, final ListView trackListView) {
        // Spinner on, list hidden, until the response or error listener runs.
        progressBar.setVisibility(View.VISIBLE);
        trackListView.setVisibility(View.GONE);
        String url = null;

        try {
            // The query is URL-encoded as UTF-8, so "hip hop" becomes "hip+hop", giving a query of
            // q=hip+hop&limit=100.
            url = "https://api.soundcloud.com/tracks/?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=" + limit;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A fresh list per call, so a new search replaces the old results instead of adding to
        // them.
        final List<Tracks> tracks = new ArrayList<Tracks>();
        final RequestQueue requestQueue = CustomVolleyRequest.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressBar.setVisibility(View.GONE);
                try {
                    // The body must be a JSON array of track objects; anything else, or a track
                    // missing a field, throws and is caught below, keeping the tracks parsed
                    // before it.
                    JSONArray json = new JSONArray(s);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject track = (JSONObject) json.get(i);
                        // The saved client id is appended as a query parameter so MediaPlayer can
                        // fetch the stream URL directly.
                        String streamUrl = track.getString("stream_url") + "?client_id=" + getClientID();
                        // getString turns a JSON null artwork into the text "null", which the
                        // adapter and player check for.
                        String img = track.getString("artwork_url");
                        String title = track.getString("title");
                        // Turns the title's characters back into ISO-8859-1 bytes and decodes
                        // those bytes as UTF-8.
                        title = new String(title.getBytes("ISO-8859-1"), "UTF-8");
                        int duration = track.getInt("duration");
                        tracks.add(new Tracks(streamUrl, img, title, duration));
                        // The adapter is rebuilt and set after each added track, over the same
                        // growing list.
                        SearchAdapter adapter = new SearchAdapter(tracks);
                        trackListView.setAdapter(adapter);

                        trackListView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the list stays hidden, showing no results, and a toast reports the
                // connection error.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SearchActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
            }
        });

        requestQueue.add(stringRequest);
    }

    private String getClientID() {
        // Returns an empty string when no client id has been saved under clientKEY.
        return preferences.getString(clientKEY, "");
    }

    /**
     * Shows each track as a row with title, duration and artwork, and starts playback on tap.
     */
    public class SearchAdapter extends BaseAdapter {
        private List<Tracks> tracksList;

        public SearchAdapter(List<Tracks> tracksList) {
            this.tracksList = tracksList;
        }

        private LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return tracksList.size();
        }

        @Override
        public Object getItem(int i) {
            return tracksList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            view = inflater.inflate(R.layout.custom_track, null);
            TextView title = (TextView) view.findViewById(R.id.trackTitle);
            TextView duration = (TextView) view.findViewById(R.id.trackDuration);
            NetworkImageView img = (NetworkImageView) view.findViewById(R.id.trackImage);
            final Tracks track = tracksList.get(i);
            title.setText(track.title);

            // Same minutes:seconds format as PlayerFragment.getAsTime: 215000 ms is 3 minutes and
            // 215 - 180 = 35 seconds, "03:35".
            String durationText = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(track.duration),
                    TimeUnit.MILLISECONDS.toSeconds(track.duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(track.duration))
            );
            duration.setText(durationText);

            // Rows with no artwork get the no_image default; rows with a URL load it through the
            // shared image loader.
            if (!"null".equals(track.img)) {
                Log.d("url-size", String.valueOf(track.img.length()));
                img.setImageUrl(track.img, imageLoader);
            } else
                img.setDefaultImageResId(R.drawable.no_image);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // First tap adds the fragment; executePendingTransactions runs the commit
                    // right away so onActivityCreated has bound the player views before init uses
                    // them.
                    if(playerAdded == false){
                        PlayerFragment fragment = new PlayerFragment();
                        transaction.add(R.id.fragmentContainer, fragment, "playerFragment");
                        transaction.commit();
                        playerAdded = true;
                        fragmentManager.executePendingTransactions();
                        fragment.init(tracksList, i);
                    }else{
                        // Later taps reuse the fragment by tag, stopping the current player first
                        // because playMusic makes a new one.
                        PlayerFragment fragment=(PlayerFragment) fragmentManager.findFragmentByTag("playerFragment");
                        fragment.stopMusic();
                        fragment.init(tracksList, i);
                    }
                }
            });

            return view;
        }
    }
}
