// Stand-in for loper7's NumberPicker (com.github.loperSeven:DateTimePicker, JitPack only): one number wheel
// of the date/time picker; Android's own NumberPicker does the work.
package com.loper7.date_time_picker.number_picker

import android.content.Context
import android.util.AttributeSet

class NumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.NumberPicker(context, attrs)
