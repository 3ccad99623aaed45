/*
 * Forwards each spinner selection to MainActivity.updateWeekControl with the grade spinner, week
 * set, button and checkbox given at construction. A cleared selection does nothing.
 */
package bg.childcare

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner

internal class WeekControlItemListener(
    private val grade: Spinner,
    private val selectedWeeks: MutableSet<Int>,
    private val teachingWeeks: Button,
    private val weekEnabled: CheckBox
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        MainActivity.updateWeekControl(grade, selectedWeeks, teachingWeeks, weekEnabled)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
