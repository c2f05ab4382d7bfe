/*
 * Callback through which fragments pass Uri-encoded requests to their host.
 */
package de.eltetia.myedrive.ui;

import android.net.Uri;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
