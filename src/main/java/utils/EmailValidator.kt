/*
 * Checks whether a character sequence has the shape of an email address; null is never valid.
 */
package utils

import android.util.Patterns

object EmailValidator {
    fun isValid(s: CharSequence?): Boolean = s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches()
}
