/*
 * A SeekBar that is its own change listener: only the end of a drag matters, when progress of at
 * least 90 fires the unlock callback and anything lower snaps back to zero.
 */
package com.weather.today.forecast.channel.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-unlock bar: dragging the thumb to the end unlocks; letting go earlier puts it back.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private OnUnlockListener onUnlockListener;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Progress runs from 0 to 100, so the 90 threshold below is the last tenth of the track.
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
        this.onUnlockListener = onUnlockListener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // With no listener set, even a full drag resets the bar.
        if (getProgress() >= 90 && onUnlockListener != null) {
            onUnlockListener.onUnlock();
        } else {
            reset();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
