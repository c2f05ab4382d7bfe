/*
 * SeekBar listener base that leaves only onProgressChanged to implement. Start and stop tracking
 * events are ignored.
 */
package de.eltetia.myedrive.ui;

import android.widget.SeekBar;

public abstract class OnSeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {

    @Override
    public abstract void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
