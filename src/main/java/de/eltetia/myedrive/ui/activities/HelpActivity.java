/*
 * Shows one help text, chosen from the activity and fragment class names passed in the intent.
 * BaseActivity supplies these names from its help menu entry. getHelpText checks the fragment name
 * against known fragment classes in a fixed order and falls back to a generic no-help string. Help
 * for the settings screen also depends on an integer extra that selects one of three sections. The
 * options menu is left empty, so this screen offers no further help or feedback entries.
 */
package de.eltetia.myedrive.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.fragments.DashboardFragment;
import de.eltetia.myedrive.ui.fragments.LoginFragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck1Fragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck2Fragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck3Fragment;
import de.eltetia.myedrive.ui.fragments.RecordTrackFragment1;
import de.eltetia.myedrive.ui.fragments.RecordTrackFragment2;
import de.eltetia.myedrive.ui.fragments.RegisterFragment;
import de.eltetia.myedrive.ui.fragments.ResultFragment;
import de.eltetia.myedrive.ui.fragments.SettingsFragment;
import de.eltetia.myedrive.ui.fragments.TrackGroupListFragment;

public class HelpActivity extends BaseActivity {
    public static final String INTENT_ACTIVITY = "activity";
    public static final String INTENT_FRAGMENT = "fragment";
    /**
     * Optional int extra that chooses the settings section: 0, 1 or 2, with 0 as the default.
     */
    public static final String INTENT_SETTINGS_VIEW = "settings_view";

    @Override
    public View createAndAddContent(ViewGroup parent, Bundle savedInstanceState) {
        Intent intent = getIntent();
        String activity = intent.getStringExtra(INTENT_ACTIVITY);
        String fragment = intent.getStringExtra(INTENT_FRAGMENT);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_help, parent);

        TextView tv = view.findViewById(R.id.help_text);
        tv.setText(getHelpText(activity, fragment));

        return view;
    }

    private String getHelpText(String activity, String fragment) {
        // Without a fragment, ManualInputTrackActivity gets the no-help text directly. Other
        // activities continue with an empty name, which matches no fragment class.
        if (fragment == null) {
            if (activity.equals(ManualInputTrackActivity.class.getSimpleName()))
                return getString(R.string.help_kein_Hilftext);
            fragment = "";
        }

        if (fragment.equals(DashboardFragment.class.getSimpleName()))
            return getString(R.string.help_dash);

        if (fragment.equals(RecordTrackFragment1.class.getSimpleName()))
            return getString(R.string.help_record_1);

        if (fragment.equals(RecordTrackFragment2.class.getSimpleName()))
            return getString(R.string.help_record_2);

        if (fragment.equals(TrackGroupListFragment.class.getSimpleName()))
            return getString(R.string.help_track_list_overview);

        // Checked after the first four fragment cases. On TrackGroupDetailsActivity, a Dashboard,
        // RecordTrack or TrackGroupList fragment still wins, and the fragment checks below are
        // never reached from that activity.
        if (activity.equals(TrackGroupDetailsActivity.class.getSimpleName()))
            return getString(R.string.help_track_list_details);

        if (fragment.equals(QuickCheck1Fragment.class.getSimpleName()))
            return getString(R.string.help_quick_1);

        if (fragment.equals(QuickCheck2Fragment.class.getSimpleName()))
            return getString(R.string.help_quick_2);

        if (fragment.equals(QuickCheck3Fragment.class.getSimpleName()))
            return getString(R.string.help_quick_3);

        if (fragment.equals(LoginFragment.class.getSimpleName()))
            return getString(R.string.help_login_1);

        if (fragment.equals(RegisterFragment.class.getSimpleName()))
            return getString(R.string.help_login_2);

        if (fragment.equals(SettingsFragment.class.getSimpleName()))
        {
            // A missing extra defaults to section 0. Example: 2 selects help_settings_3, while
            // values outside 0 to 2 give an empty text rather than the fallback.
            int settingsSection = getIntent().getIntExtra(HelpActivity.INTENT_SETTINGS_VIEW, 0);
            switch (settingsSection) {
                case 0:
                    return getString(R.string.help_settings_1);
                case 1:
                    return getString(R.string.help_settings_2);
                case 2:
                    return getString(R.string.help_settings_3);
            }

            return "";
        }

        if (fragment.equals(ResultFragment.class.getSimpleName()))
            return getString(R.string.help_result);

        // Fallback for any name not matched above.
        return getString(R.string.help_kein_Hilftext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The empty menu keeps BaseActivity's help and feedback entries off this screen.
        return true;
    }
}
