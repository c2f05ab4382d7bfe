/*
 * Builds the content for a BaseActivity host that shows provider, license and image-source texts
 * with clickable links, the app's version name, and a button that opens the terms of use in a
 * dialog. Everything is wired once, when the host asks for the content view.
 */
package de.eltetia.myedrive.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.eltetia.myedrive.BuildConfig;
import de.eltetia.myedrive.R;

public class ImprintActivity extends BaseActivity
{
    @Override
    public View createAndAddContent(ViewGroup container, Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to the container and returns the
        // container itself, so the lookups below search the whole hosted content.
        View rootView = inflater.inflate(R.layout.activity_imprint, container);

        TextView anbieterText = rootView.findViewById(R.id.anbieter_text);
        // LinkMovementMethod lets taps on links embedded in the text open them; without it the
        // links would render but not react.
        anbieterText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView licenseText = rootView.findViewById(R.id.license_text);
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView imageSourcesText = rootView.findViewById(R.id.imagesources_text);
        imageSourcesText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appversionText = rootView.findViewById(R.id.app_version);
        // The version name comes from the generated build configuration, so it always matches the
        // installed build.
        appversionText.setText(BuildConfig.VERSION_NAME);

        TextView termsButton = rootView.findViewById(R.id.nutzungsbedingungen_button);
        termsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds the dialog on the activity rather than the listener, since the anonymous
                // class itself is not a Context; OK only dismisses it.
                new AlertDialog.Builder(ImprintActivity.this)
                        .setMessage(R.string.nutzungsbedingungen)
                        .setPositiveButton(R.string.base_ok, null)
                        .show();
            }
        });

        return rootView;
    }

    /**
     * Nothing is inflated and super is not called, so this screen's options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // this shows no menu items
        return true;
    }
}
