/*
 * Builds one tutorial page from a layout resource id carried in the fragment's argument bundle.
 * newInstance stores the id, onCreate reads it back, and onCreateView inflates that layout.
 * onCreateView then fills whichever of the known text views the page actually contains, rendering
 * HTML-formatted string resources into them. The login text view is shown with a click handler
 * that opens the login screen only when no login token is stored in shared preferences.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.activities.LoginActivity;

/**
 * Fragment der für die Tutorial-Seiten zuständig ist.
 */
public class TutorialSlideFragment extends Fragment {

    /**
     * Bundle key shared by newInstance, which writes the layout id, and onCreate, which reads it.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Stays 0 when the arguments hold no layout id under ARG_LAYOUT_RES_ID.
     */
    private int layoutResId;

    /**
     * Instanziiert einen Fragment anhand der übergebenen Layout-ID.
     * @param layoutResId ID des zu ladenden Layouts.
     * @return Fragment
     */
    public static TutorialSlideFragment newInstance(int layoutResId){
        TutorialSlideFragment screenSlidePageFragment = new TutorialSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        // The id goes into the arguments bundle rather than a constructor parameter, because the
        // framework keeps the arguments when it recreates the fragment.
        screenSlidePageFragment.setArguments(args);
        return screenSlidePageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both checks are needed: getArguments() is null when no bundle was set, and the bundle
        // may lack the key.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID))
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment machinery.
        View view = inflater.inflate(layoutResId, container, false);

        // Mit Texten und temporären anitgen Hyperlinks füllen.
        // Granted nicht sehr elegant, aber für die wenigen Views gehts (glaube ich)

        TextView tutorial_1_4 = view.findViewById(R.id.tutorial_1_4);

        // findViewById returns null when this page's layout lacks the id, so each text view is
        // filled only on the page that defines it.
        if (tutorial_1_4 != null) {
            // Html.fromHtml turns the markup in the string resource into styled text.
            tutorial_1_4.setText(Html.fromHtml(getString(R.string.tutorial_1_4)));
        }

        // Manuelles Changen der View, falls Nutzer bereits eingeloggt
        TextView tutorial_login = view.findViewById(R.id.tutorial_login);
        SharedPreferences sharedPref = Helper.getSharedPreferences(this.getContext());

        if (tutorial_login != null) {
            // A missing token falls back to the empty default, so both "never logged in" and
            // "token cleared" show the login link.
            if(sharedPref.getString("login_token", "").isEmpty()) {
                tutorial_login.setVisibility(View.VISIBLE);
                tutorial_login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // If LoginActivity is already in the task, the activities above it are
                        // cleared and that instance is reused instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
            }
            else {
                // GONE rather than INVISIBLE, so the hidden link takes no layout space.
                tutorial_login.setVisibility(View.GONE);
            }
        }

        TextView tutorial_2_2 = view.findViewById(R.id.tutorial_2_2);

        if (tutorial_2_2 != null) {
            tutorial_2_2.setText(Html.fromHtml(getString(R.string.tutorial_2_2)));
        }

        TextView tutorial_3_2 = view.findViewById(R.id.tutorial_3_2);

        if (tutorial_3_2 != null) {
            tutorial_3_2.setText(Html.fromHtml(getString(R.string.tutorial_3_2)));
        }

        return view;
    }
}
