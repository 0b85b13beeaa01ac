/*
 * Checks that the settings screen shows the client id stored in the default preferences as its
 * summary. It also checks that a new id entered through the preference's dialog is saved and
 * replaces the summary.
 */
package ralneza.com.musicloader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsTheStoredClientIdAndStoresANewOne() {
        String clientKEY = RuntimeEnvironment.getApplication().getString(R.string.clientKEY);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes at once, so the value is stored before the activity reads it in onCreate.
        preferences.edit().putString(clientKEY, "stored-id").commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = settings.getListView();
        EditTextPreference clientID = (EditTextPreference) list.getAdapter().getItem(0);
        assertEquals("stored-id", clientID.getSummary());

        // Clicking row 0 opens the EditTextPreference's dialog; its EditText takes the new id, and
        // the positive button saves it through SettingsActivity's change listener.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        clientID.getEditText().setText("new-id");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("new-id", preferences.getString(clientKEY, null));
        assertEquals("new-id", clientID.getSummary());
    }
}
