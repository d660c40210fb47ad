/*
 * Keeps a label showing a seek bar's value shifted by a fixed minimum.
 */
package ru.drateria.mymouse.ui

import android.widget.SeekBar
import android.widget.TextView

class SliderValueListener(
    private val valueText: TextView,
    private val minimum: Int,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Example: minimum 50 and progress 30 show 80, whether or not the user made the change.
        valueText.text = (minimum + progress).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
