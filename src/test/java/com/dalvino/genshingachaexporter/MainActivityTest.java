/*
 * Robolectric tests for MainActivity. They check that the export button forwards the typed address
 * to ExportActivity, and that the cookie preference in the settings fragment stores only values
 * the change listener accepts.
 */
package com.dalvino.genshingachaexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "https://example.org/log?authkey=k";
    /**
     * Built and set up again for each test, so the text field, the preferences and the toasts
     * start out empty.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void buttonStartsExportWithTheTypedAddress() {
        ((EditText) activity.findViewById(R.id.authKeyUrl)).setText(URL);
        activity.findViewById(R.id.buttonExport).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(URL, started.getStringExtra("auth_key_url"));
    }

    /**
     * The preference key comes from a string resource, so both the lookup and the
     * SharedPreferences read use the same key. A cookie without login_ticket must produce the
     * error toast and leave nothing stored. A cookie with both parts must be stored unchanged.
     */
    @Test
    public void cookieSettingStoresOnlyValidCookies() {
        String key = activity.getString(R.string.mihoyo_account_cookie);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        EditTextPreference preference = settings.findPreference(key);
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(activity);

        enter(preference, "login_uid=1");
        assertEquals("cookie错误，请检查是否包含login_uid和login_ticket", ShadowToast.getTextOfLatestToast());
        assertNull(stored.getString(key, null));

        enter(preference, "login_uid=1; login_ticket=t");
        assertEquals("cookie格式正确", ShadowToast.getTextOfLatestToast());
        assertEquals("login_uid=1; login_ticket=t", stored.getString(key, null));
    }

    // As the preference's dialog does on OK
    private static void enter(EditTextPreference preference, String text) {
        // setText persists the value only when the listener returns true, so a rejected cookie
        // leaves the stored value null.
        if (preference.callChangeListener(text)) {
            preference.setText(text);
        }
    }
}
