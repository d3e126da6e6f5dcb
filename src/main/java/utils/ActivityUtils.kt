/*
 * Provides small helpers for hiding the keyboard, popping the fragment back stack and requesting
 * permissions from fragments.
 */
package utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object ActivityUtils {
    /** The request code of requestPermissions, for the fragment's onRequestPermissionsResult. */
    const val permissionsRequestCode = 1

    fun hideKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the window's decor view when no view has focus, so a window token is
        // always available.
        manager.hideSoftInputFromWindow((activity.currentFocus ?: activity.window.decorView).windowToken, 0)
    }

    /** Pops the back stack down to the screen added under tag, that screen too when inclusive. */
    fun closeFragment(fm: FragmentManager, tag: String, immediate: Boolean, inclusive: Boolean) {
        // Without the inclusive flag, the entry named tag stays on top after the pop.
        val flags = if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0
        // popBackStackImmediate runs the pops before returning, while popBackStack only queues
        // them to run later.
        if (immediate) fm.popBackStackImmediate(tag, flags) else fm.popBackStack(tag, flags)
    }

    @Suppress("DEPRECATION")
    fun requestPermissions(fragment: Fragment, permissions: Array<String>) {
        // The result arrives in the fragment's onRequestPermissionsResult with code 1.
        fragment.requestPermissions(permissions, permissionsRequestCode)
    }
}
