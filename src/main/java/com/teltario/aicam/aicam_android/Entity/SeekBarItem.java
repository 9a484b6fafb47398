/*
 * Row model for a seek bar setting: its max, the two end labels, the starting progress and a
 * change listener.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.widget.SeekBar;

/**
 * A row with a seek bar between two labels (type 5, SeekBarAdapter).
 */
public class SeekBarItem extends ActionItem {
    private int max;
    private String leftLabel;
    private String rightLabel;
    /**
     * Set once at construction; no setter updates it, so later values reach the owner only through
     * the listener.
     */
    private int progress;
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    public SeekBarItem(String title, int itemType, int max, String leftLabel, String rightLabel, int progress) {
        super(title, itemType);
        this.max = max;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.progress = progress;
    }

    public int getMax() {
        return this.max;
    }

    public String getLeftLabel() {
        return this.leftLabel;
    }

    public String getRightLabel() {
        return this.rightLabel;
    }

    public int getProgress() {
        return this.progress;
    }

    public SeekBar.OnSeekBarChangeListener getSeekBarChangeListener() {
        return this.seekBarChangeListener;
    }

    /**
     * Replaces any earlier listener; the getter returns null until one is set.
     */
    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekBarChangeListener = listener;
    }
}
