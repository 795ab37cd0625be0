/*
 * Builds the settings screen from the preferences XML and checks each new account cookie entered
 * there with CookieUtils before it is stored, showing a toast with the result.
 */
package com.dalvino.genshingachaexporter.fragment;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.landaren.user.utils.CookieUtils;
import com.dalvino.genshingachaexporter.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        EditTextPreference mihayoAccountCookie = findPreference(getString(R.string.mihoyo_account_cookie));
        // If the preferences XML has no entry under this key, no check is attached and any value
        // is stored unchecked.
        if (mihayoAccountCookie != null) {
            mihayoAccountCookie.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean validate = new CookieUtils(newValue.toString()).validate();
                if (!validate) {
                    Toast.makeText(getContext(), "cookie错误，请检查是否包含login_uid和login_ticket", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "cookie格式正确", Toast.LENGTH_SHORT).show();
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().apply();
                }

                // Returning false makes the preference framework discard the new value, so an
                // invalid cookie leaves the stored one unchanged.
                return validate;
            });
        }
    }
}
