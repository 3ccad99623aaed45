package bg.childcare.core

import android.content.SharedPreferences

/** Applies [block] to one editor and writes it synchronously; false when the write failed. */
fun SharedPreferences.commitEdit(block: SharedPreferences.Editor.() -> Unit): Boolean =
    edit().apply(block).commit()
