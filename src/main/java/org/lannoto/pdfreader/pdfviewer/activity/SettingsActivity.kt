/*
 * Hosts the app's preference screen in a fragment and closes when the toolbar up arrow is tapped.
 * The fragment picks its preference XML from BillingProvider.hasSubscription and reacts to two
 * preference keys. One key logs an analytics event and opens PremActivity, and the other opens a
 * web page through ACTION_VIEW.
 */
package org.lannoto.pdfreader.pdfviewer.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.analytics.FirebaseAnalytics
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider

class SettingsActivity: AppCompatActivity() {
    companion object {
        private const val TAG = "VPDF"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // This runs on every creation, including after rotation, and replace keeps a single
        // SettingsFragment in the container.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settingsLayout, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    class SettingsFragment: PreferenceFragmentCompat() {


        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // When hasSubscription returns false the settings resource is loaded, and when it
            // returns true settings_free is loaded. The choice is made once per fragment creation,
            // so a change in subscription state only shows after the fragment is rebuilt.
            if (!BillingProvider.hasSubscription()) {
                setPreferencesFromResource(R.xml.settings, rootKey)
            } else {
                setPreferencesFromResource(R.xml.settings_free, rootKey)
            }

        }

        override fun onPreferenceTreeClick(preference: Preference?): Boolean {

            // A null preference or an unknown key matches no branch and goes straight to the
            // superclass.
            when(preference?.key) {
                "preference_action_premium" -> {
                    // Any exception, whether from getting the analytics instance or from starting
                    // the activity, is printed and swallowed, so the tap cannot crash the screen.
                    try {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
                        val bundle = Bundle()
                        bundle.putString("pdf_settings_premium_click", "1")
                        mFirebaseAnalytics.logEvent("pdf_premium_click_button_settings", bundle)

                        val intent = Intent(activity, PremActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                "preference_action_privacy" -> {
                    try {
                        // startActivity throws ActivityNotFoundException when no app handles
                        // ACTION_VIEW for the URI, and the catch below absorbs it.
                        startActivity( Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://privacy-policy.example/pdf-reader")));
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // The superclass result is returned for every key, whether it was handled above or
            // not.
            return super.onPreferenceTreeClick(preference)
        }

    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
