/*
 * Checks the device tags the app sends to OneSignal, as recorded by the OneSignalTags shadow: app
 * data tags on start, user-group tags after logging in, and no send when nothing changed. The
 * shadow's tags and send count are read through the class, so they are reset and seeded before the
 * app starts.
 */
package app.helpers

import android.view.View
import android.widget.EditText
import com.mirivia.app720.OneSignalTags
import com.mirivia.app720.TestApp
import com.mirivia.lessines.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import services.CheckoutService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OneSignalTags::class])
class OneSignalHelperTest {
    /**
     * Compared as JSON text, so key order is part of each assertion.
     */
    private fun tags() = OneSignalTags.tags.toString()

    @Test
    fun theDeviceTagsFollowTheAppTheGeofencesAndTheUserGroups() {
        OneSignalTags.reset()
        // Tags left from before: a geofence tag, which start-up removes, and a group tag, which
        // stays until login replaces the groups.
        OneSignalTags.tags = JSONObject().put("Geotification_9", "true").put("Group_a", "true")
        val server = TestApp.startServer()
        val activity = TestApp.installAndOpen()
        // At the start: the app's data is sent and the previous geofences' tags go, as they are registered again.
        assertEquals("""{"Group_a":"true","appId":"587","language":"lessines","platform":"riverton"}""", tags())

        // Logging in: the user's groups replace the previous ones.
        CheckoutService.showLogin(activity)
        TestApp.waitUntil { activity.findViewById<View>(R.id.buttonLogin) != null }
        activity.findViewById<EditText>(R.id.editTextEmail).setText("demo@example.org")
        activity.findViewById<EditText>(R.id.editTextPassword).setText("demo1234")
        activity.findViewById<View>(R.id.buttonLogin).performClick()
        TestApp.waitUntil { activity.dao.session.isLoggedIn() }
        TestApp.stopServer(server)
        assertEquals("""{"appId":"587","language":"lessines","platform":"riverton","Group_commercants":"true"}""", tags())

        // Nothing is sent when nothing changed, nor for an empty language.
        val sends = OneSignalTags.sends
        OneSignalHelper.updateAppData(587, "lessines", "riverton")
        OneSignalHelper.updateAppData(587, "", "riverton")
        OneSignalHelper.updateUserGroups(listOf("commercants"))
        assertEquals(sends, OneSignalTags.sends)
        OneSignalHelper.updateAppData(587, "lessines-nl", "riverton")
        // Groups are replaced, not merged: Group_commercants goes, Group_b and Group_c come.
        OneSignalHelper.updateUserGroups(listOf("b", "c"))
        assertEquals("""{"appId":"587","language":"lessines-nl","platform":"riverton","Group_b":"true","Group_c":"true"}""", tags())
    }
}
