/*
 * Gives each activity its own Realm-backed dao for its lifetime, and reaches the preferences and
 * the install-task holder through the application object. The update callbacks do nothing unless a
 * subclass overrides them.
 */
package base

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.res.AppPreferences
import app.res.UpdateOutcome
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import database.AddressSaver
import io.realm.Realm

abstract class BaseActivity : AppCompatActivity() {
    /** The data access over this activity's Realm, open from onCreate to onDestroy. */
    lateinit var dao: AddressSaver
    val settings: AppPreferences get() = (application as MyApplication).appPreferences
    val taskHolder: MyApplication.TaskHolder get() = (application as MyApplication).taskHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so fragments restored there can already use dao.
        dao = AddressSaver(Realm.getDefaultInstance())
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed after super.onDestroy, so fragments destroyed there still have an open Realm.
        dao.realm.close()
    }

    fun startApp() {
        startActivity(Intent(this, AppActivity::class.java))
        // finish takes this activity off the stack, so back does not return to it.
        finish()
    }

    /** Called by the install task when it ends. */
    open fun onUpdateStateChanged(appUpdateState: UpdateOutcome, appid: Long) {
    }

    open fun onUpdateFailed(errorCode: Long, appid: Long) {
    }

    companion object {
        /** What taking a photo for a form needs. */
        fun cameraPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)
    }
}
