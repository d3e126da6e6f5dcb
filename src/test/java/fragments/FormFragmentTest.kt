/*
 * Exercises the form shown for category c23. It covers the form's title and labels, the list,
 * radio, switch and image fields, the fieldset's grid, and sending to the stub server. The @Before
 * step opens the wall in outside mode, selects the category and keeps the FormFragment that
 * appears. fields returns the field views in order, and tests pick them by index: 0 fieldset, 1
 * image, 2 list, 3 urgency, 4 contact, 5 follow-up, 6 terms. pickedBack answers the chooser that
 * the image field starts, and photo makes a fresh image file for each pick.
 */
package fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import app.forms.FormFieldsetView
import app.forms.FormImageView
import app.forms.FormListView
import app.forms.FormRadioGroupView
import app.forms.FormSwitchView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import wall.WallFragment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FormFragmentTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server
    private lateinit var activity: AppActivity
    private lateinit var form: FormFragment

    @Before
    fun start() {
        activity = TestApp.installAndOpen()
        // The form's category is on the wall's outside side.
        val wall = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as WallFragment
        // Outside mode has to be set before selecting, since the form's category is on that side.
        wall.setInsideMode(false)
        wall.onCategorySelected("c23")
        TestApp.waitUntil { shown() is FormFragment }
        form = shown() as FormFragment
        // Anything started while opening is dropped, so the next started activity a test reads is
        // one that its own taps caused.
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * The fragment currently in the activity's main container.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The form's fields: fieldset, image, list, urgency and contact radios, follow-up and terms switches. */
    private fun fields() = form.requireView().findViewById<LinearLayout>(R.id.formFields).let { l -> List(l.childCount) { l.getChildAt(it) } }

    /**
     * Shortcut for reading the title, description and error texts inside a field.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)

    /**
     * The most recent dialog; the list picker and the image field's remove prompt both appear as
     * MaterialDialogs.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** The gallery app hands back the image's address, as the picker's host would. */
    private fun pickedBack(source: File) {
        // The image field starts a chooser for a result, and it must be the next started activity.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The answer carries the file's Uri as its data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
    }

    /**
     * A new temp copy of the stub's PNG, so deleting a picked image never touches the stub file.
     */
    private fun photo() = File.createTempFile("photo", ".png").apply { writeBytes(File("stubs/server/data/files/park.png").readBytes()) }

    @Test
    fun opensTheFormOfItsCategory() {
        assertEquals("Signaler un problème", activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertEquals("Signalement", form.requireView().text(R.id.textViewFormTitle).text.toString())
        assertEquals("Signalez un problème sur la voie publique.", form.requireView().text(R.id.textViewFormDescription).text.toString())
        val views = fields()
        assertEquals(listOf(FormFieldsetView::class, FormImageView::class, FormListView::class, FormRadioGroupView::class,
            FormRadioGroupView::class, FormSwitchView::class, FormSwitchView::class), views.map { it::class })
        val labels = views.map { it.text(R.id.textViewTitle) }
        assertEquals(listOf("Photos du lieu", "Photo du problème *", "Type de problème *", "Urgence", "Être recontacté *",
            "Recevoir un suivi", "J'accepte les conditions *"), labels.map { it.text.toString() })
        labels.forEach {
            assertEquals(activity.resources.getDimension(R.dimen.forms_label_size), it.textSize)
            // All labels share one text size and one color.
            assertEquals(0xFF1E6FB8.toInt(), it.currentTextColor)
        }
        // A description shows only when there is one.
        assertEquals(View.VISIBLE, views[1].text(R.id.textViewDescription).visibility)
        // The image field above shows its description; the list field has none, so its description
        // is hidden.
        assertEquals(View.GONE, views[2].text(R.id.textViewDescription).visibility)
    }

    @Test
    fun listFieldPicksAnOptionsKeyAndNoneClearsIt() {
        val list = fields()[2] as FormListView
        val edit = list.findViewById<EditText>(R.id.editTextValue)
        // An unpicked list holds the empty string.
        assertEquals("", list.value())
        edit.performClick()
        TestApp.waitUntil { true }
        // Position 1 of the picker is the option whose key is light; the key is stored while its
        // label is shown.
        dialog().recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("light", list.value())
        assertEquals("Éclairage public", edit.text.toString())
        assertTrue(list.isValid())

        // Tapping the field itself opens the same picker as tapping its text box.
        list.performClick()
        TestApp.waitUntil { true }
        // The negative button clears the choice; the field is required, so it turns invalid and
        // shows its error.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick()
        assertEquals("", list.value())
        assertFalse(list.isValid())
        assertEquals("Ce champ est obligatoire", list.text(R.id.textViewError).text.toString())
        assertEquals(View.VISIBLE, list.text(R.id.textViewError).visibility)
    }

    @Test
    fun radioGroupsAndSwitchesStartFromTheirDefaultAndCheckRequired() {
        // subList(3, 5) takes indexes 3 and 4: urgency, then contact.
        val (urgency, contact) = fields().subList(3, 5).map { it as FormRadioGroupView }
        // Urgency starts from its default and is valid untouched; contact has no default and shows
        // its required error at once.
        assertEquals("normal", urgency.value())
        assertTrue(urgency.isValid())
        assertEquals("", contact.value())
        assertFalse(contact.isValid())
        assertEquals(View.VISIBLE, contact.text(R.id.textViewError).visibility)
        val group = contact.findViewById<RadioGroup>(R.id.radioGroup)
        // The second radio button stands for phone.
        group.getChildAt(1).performClick()
        assertEquals("phone", contact.value())
        assertTrue(contact.isValid())
        assertEquals(View.GONE, contact.text(R.id.textViewError).visibility)

        val (followUp, terms) = fields().subList(5, 7).map { it as FormSwitchView }
        // A switch's value is its key while on and the empty string while off; follow-up starts on
        // and terms starts off.
        assertEquals("follow_up", followUp.value())
        assertEquals("", terms.value())
        assertFalse(terms.isValid())
        terms.performClick()
        assertEquals("terms", terms.value())
        assertTrue(terms.isValid())
    }

    @Test
    fun imageFieldTakesThePickedImageAndRemovesIt() {
        val field = fields()[1] as FormImageView
        // Without a camera, only a message.
        field.imageViewPhoto.performClick()
        // No camera feature has been declared yet, so the tap only shows a toast and starts
        // nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cette fonctionnalité n'est pas disponible"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // With one, the camera permission is asked first; once granted, the chooser opens.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        field.imageViewPhoto.performClick()
        // With the camera feature present, the tap asks for the camera permission before anything
        // else.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The grant is set on the shadow and the result passed to the activity by hand; the
        // chooser follows.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        pickedBack(photo())
        // The field's value is the path of the picked image.
        val picked = File(field.value())
        assertTrue(picked.isFile)
        // The image loader hands its results over in batches, 200 ms apart.
        TestApp.waitUntil { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); field.imageViewPhoto.drawable != null }
        // A valid image has no background; the error background appears only once the field is
        // empty.
        assertNull(field.imageViewPhoto.background)

        // The dialog's remove deletes the file; the required field is then empty.
        field.imageViewPhoto.performClick()
        // In the dialog that the image tap opens, the negative button is remove.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(picked.exists())
        assertEquals("", field.value())
        assertFalse(field.isValid())
        // The shadow records which drawable resource the background was made from.
        assertEquals(R.drawable.g_form_image_error_background, shadowOf(field.imageViewPhoto.background).createdFromResId)
    }

    @Test
    fun fieldsetLaysItsImagesOutInRowsOfItsColumnCount() {
        val fieldset = fields()[0] as FormFieldsetView
        val rows = (0 until fieldset.childCount).map { fieldset.getChildAt(it) }.filterIsInstance<LinearLayout>()
        // Three images, laid out in rows of 2 and 1.
        assertEquals(listOf(2, 1), rows.map { it.childCount })
        val images = rows.flatMap { row -> List(row.childCount) { row.getChildAt(it) as FormImageView } }
        assertEquals(View.GONE, fieldset.text(R.id.textViewDescription).visibility)
        images.forEach {
            assertEquals(View.GONE, it.textViewTitle.visibility)
            // Each image is square: its height equals the width that all the images share.
            assertEquals(images[0].imageViewPhoto.layoutParams.width, it.imageViewPhoto.layoutParams.height)
        }
        assertTrue(images[0].imageViewPhoto.layoutParams.width > 0)
    }

    @Test
    fun submitSendsNothingUntilValidThenPostsValuesAndImages() {
        val views = fields()
        val send = form.requireView().findViewById<View>(R.id.buttonSend)
        send.performClick()
        assertEquals("Veuillez compléter les champs obligatoires", ShadowToast.getTextOfLatestToast())
        // Only the required fields left empty show errors: list, contact and terms. Urgency has
        // its default, and follow-up is not required.
        listOf(2, 4, 6).forEach { assertEquals(View.VISIBLE, views[it].text(R.id.textViewError).visibility) }
        assertEquals(R.drawable.g_form_image_error_background, shadowOf((views[1] as FormImageView).imageViewPhoto.background).createdFromResId)
        assertFalse(server.requests.contains("/api/form"))

        // Camera and permission are set up front, so the image tap goes straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val image = photo()
        (views[1] as FormImageView).imageViewPhoto.performClick()
        pickedBack(image)
        val list = views[2] as FormListView
        list.performClick()
        TestApp.waitUntil { true }
        // Position 0 is the option whose key is road, as the sent fields show.
        dialog().recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        views[4].findViewById<RadioGroup>(R.id.radioGroup).getChildAt(0).performClick()
        // A tap on the terms switch turns it on.
        views[6].performClick()

        // A server that does not take it: the form stays to be sent again.
        System.setProperty("app.api.url", "${server.url}/down")
        // Just before, the API address property was pointed at a path the stub does not take. The
        // test relies on the address being read at send time, so this send fails.
        send.performClick()
        // The wait on the button being enabled again marks the end of the failed attempt.
        TestApp.waitUntil { send.isEnabled }
        assertEquals("Le formulaire n'a pas pu être envoyé", ShadowToast.getTextOfLatestToast())
        // The form stays shown, to be sent again.
        assertTrue(shown() === form)

        System.setProperty("app.api.url", server.url)
        send.performClick()
        // On success, the form leaves the container.
        TestApp.waitUntil { shown() !is FormFragment }
        assertEquals("Formulaire envoyé", ShadowToast.getTextOfLatestToast())
        val sent = server.data.forms.single()
        val fields = sent.getJSONObject("fields")
        // The sent fields are form_id and app_id plus each field's key and value. The empty
        // fieldset adds none of either.
        assertEquals(mapOf("form_id" to "1", "app_id" to "587", "kind" to "road", "urgency" to "normal", "contact" to "mail",
            "follow_up" to "follow_up", "terms" to "terms"), fields.keys().asSequence().associateWith { fields.getString(it) })
        val file = sent.getJSONArray("files").getJSONObject(0)
        assertEquals("photo", file.getString("name"))
        // The sent size matches the picked image, and it is the only file sent.
        assertEquals(image.length(), file.getLong("size"))
        assertEquals(1, sent.getJSONArray("files").length())
    }
}
