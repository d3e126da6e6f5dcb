package app.api

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppApiTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start(port = 0)
        System.setProperty("app.api.url", server.url)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("app.api.url")
    }

    private fun Request.json() = JSONObject(responseString().third.get())
    private fun Request.answer() = json().getJSONObject("response")
    private fun Request.status() = answer().getString("status")

    @Test
    fun appsContentAndUpdateFollowTheData() {
        server.data.app(587)!!.put("languages", JSONArray(listOf("fr", "nl")))
        assertEquals("[\"fr\",\"nl\"]", AppApi.fetchApps("587").json().getJSONArray("apps").getJSONObject(0).getJSONArray("languages").toString())
        assertEquals(1, AppApi.fetchPlatformApps("0").json().getJSONArray("apps").length())
        assertEquals(0, AppApi.fetchPlatformApps("1765152000").json().getJSONArray("apps").length())

        val all = AppApi.fetchAppInfo("587", "0", "nl", "1080", null, false, "lessines", "0").json()
        val entities = all.getJSONObject("entities")
        assertEquals(1765152000L, all.getLong("update_time"))
        assertEquals("nl", entities.getJSONArray("AppPreference").getJSONObject(0).getString("language"))
        assertEquals(7, entities.getJSONArray("Category").length())
        assertEquals("${server.url}/files/app.png", entities.getJSONArray("AppPreference").getJSONObject(0).getString("appImageUrl"))
        val changed = AppApi.fetchAppInfo("587", "1764547200", "fr", "1080", "1", true, null, "0").json().getJSONObject("entities")
        assertEquals(listOf("Message", "Product2"), changed.keys().asSequence().sorted().toList())
        assertEquals(404, AppApi.fetchAppInfo("587", "0", "de", "1080", null, false, null, "0").responseString().second.statusCode)

        assertEquals(true, AppApi.checkUpdate("587", "1764547200", "test").answer().getBoolean("update"))
        val upToDate = AppApi.checkUpdate("587", "1765152000", "test").answer()
        assertEquals(false, upToDate.getBoolean("update"))
        assertEquals(676L, upToDate.getLong("android_version_code"))
    }

    @Test
    fun usersRegisterLogInRecoverAndLeave() {
        assertEquals(true, AppApi.checkEmailAvailability("ann@example.org").answer().getBoolean("available"))
        val id = AppApi.register("ann@example.org", "secret", "Ann", "Lee", "587", "fr").answer().getJSONObject("user").getLong("id").toString()
        assertEquals("email_taken", AppApi.register("ann@example.org", "other", "Ann", "Lee", "587", "fr").status())
        assertEquals(false, AppApi.checkEmailAvailability("ann@example.org").answer().getBoolean("available"))
        assertEquals("wrong_password", AppApi.login("ann@example.org", "bad", "587").status())
        assertEquals("Ann", AppApi.login("ann@example.org", "secret", "587").answer().getJSONObject("user").getString("firstname"))
        assertEquals("ann@example.org", AppApi.loginWithId(id, "587").answer().getJSONObject("user").getString("email"))

        assertEquals("ok", AppApi.recoverPassword("ann@example.org", "fr", "587").status())
        assertEquals("wrong_code", AppApi.changePassword("ann@example.org", "new", "000", "587").status())
        val code = server.data.users.getValue("ann@example.org").getString("verification_code")
        assertEquals("ok", AppApi.changePassword("ann@example.org", "new", code, "587").status())
        assertEquals("ok", AppApi.login("ann@example.org", "new", "587").status())

        assertEquals("Lee", AppApi.getUserData(id, "587").answer().getJSONObject("user").getString("lastname"))
        assertEquals("unknown_user", AppApi.requestUserData(id, "bob@example.org", "587").status())
        assertEquals("ok", AppApi.requestUserData(id, "ann@example.org", "587").status())
        assertEquals("ok", AppApi.deleteUser(id).status())
        assertEquals("unknown_user", AppApi.login("ann@example.org", "new", "587").status())
    }

    @Test
    fun ordersArePaidOrTakenAwayAndChecked() {
        val items = """[{"id":"s3","name":"Le moulin","quantity":2,"ref":"M1","type":"standard","price":3.5}]"""
        fun order(pay: Boolean, shippingId: String) =
            AppApi.placeOrder("587", "fr", "1", pay, shippingId, items, "", "7.0", "9.5", "Rue Haute 1", "", "7860", "Lessines", "BE", "Ann", "Lee", "0470000000", "fr_BE")

        val paid = order(true, "4").json()
        assertEquals("open", paid.getString("status"))
        val link = paid.getJSONObject("links").getString("paymentUrl")
        assertTrue(Fuel.get(link).responseString().third.get().contains("Total : 9.5"))
        assertEquals("ok", order(false, "5").status())
        assertEquals("missing_parameters", order(true, "").json().getString("status"))
        assertEquals(2, AppApi.getUserData("1", "587").answer().getJSONArray("orders").length())
    }

    @Test
    fun formsStatsAndSurveysAreStored() {
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(File("stubs/server/data/files/park.png").readBytes()) }
        val form = AppApi.postForm(listOf("app_id" to "587", "name" to "Ann"), listOf(FileDataPart(photo, name = "photo"))).answer()
        assertEquals(2, form.getInt("fields"))
        assertEquals(photo.length().toInt(), server.data.forms[0].getJSONArray("files").getJSONObject(0).getInt("size"))

        assertEquals(2, AppApi.sendStats("587", "uuid-1", "480", "fr", "1", """[{"sheet":"s1"},{"sheet":"s2"}]""").answer().getInt("received"))
        assertEquals(1, AppApi.sendSurveyResults("587", "uuid-1", "1", """[{"question":1,"answer":"oui"}]""").answer().getInt("received"))
        assertEquals("missing_parameters", AppApi.sendStats("587", "uuid-1", "480", "fr", "1", "").status())
    }
}
