package logging

import android.util.Log

/** The app's one logger: `Logger.tag("Tag").log("text")` writes to android.util.Log under that tag. */
class Logger private constructor(private val tag: String) {

    fun log(msg: String) {
        Log.d(tag, msg)
    }

    fun info(msg: String) {
        Log.i(tag, msg)
    }

    fun warn(msg: String) {
        Log.w(tag, msg)
    }

    fun error(msg: String) {
        Log.e(tag, msg)
    }

    fun error(t: Throwable?) {
        Log.e(tag, t?.message ?: "error", t)
    }

    companion object {
        fun tag(tag: String): Logger = Logger(tag)
    }
}
