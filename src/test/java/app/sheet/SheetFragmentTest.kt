/*
 * Drives the sheet screen end to end in Robolectric. Each test installs the app from the stub
 * server and lands on the wall. It then reaches a sheet from a category list, the wall, the
 * carousel or CheckoutService, and reads what the views show. Helpers collect visible texts, lay
 * RecyclerViews out tall enough that every row exists, and run the main looper until a condition
 * holds or for a fixed stretch of its clock. Data changes go through the activity's Realm, and the
 * screen is expected to follow them. Checks cover the header, tags, list sections, favourites, the
 * FAB menu, sharing, audio, tours, ads and PDFs.
 */
package app.sheet

import android.app.AlarmManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.helpers.SheetFileDownloader
import app.pdf.PdfViewFragment
import co.lujun.androidtagview.TagContainerLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.audio.AudioPlayerView
import com.mirivia.app720.app.features.audio.AudioPlayerViewModel
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.lessines.R
import fragments.CategoryFragment
import io.realm.Realm
import model.FavoriteEntity
import model.ProductOccurrence
import models.MediaFile
import models.Product2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import services.CheckoutService
import wall.WallAdapter
import wall.WallFragment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SheetFragmentTest {
    /**
     * Before each test the rule starts the stub server. After each test it stops the server and
     * any main screen that installAndOpen opened.
     */
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server
    /**
     * Set in start() before every test: the main screen that the splash screen opened.
     */
    private lateinit var activity: AppActivity

    @Before
    fun start() {
        // FileProvider keeps the roots it found in a static cache; each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity = TestApp.installAndOpen()
    }

    /**
     * Returns the fragment now in the main container, or null; tests poll it to learn which screen
     * has come up.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Collects texts depth first, in child order. A hidden group hides its whole subtree, and
     * views that are neither a TextView nor a group add nothing. Blank texts are kept.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows, laid out tall enough to hold them all. */
    private fun rows(list: RecyclerView): List<View> {
        // Exact specs of 1080 by 20000 pixels make the RecyclerView bind rows over that whole
        // height, so rows far down the list become children too. Each call lays the list out
        // again, which also applies pending adapter changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Searches every descendant of every laid-out row for a TextView whose text matches exactly
     * and returns that TextView, not its row. If none matches, first() throws
     * NoSuchElementException.
     */
    private fun row(list: RecyclerView, text: String): View = rows(list).flatMap { descendants(it) }.first { (it as? TextView)?.text?.toString() == text }

    /**
     * Matching the title makes the helper wait for the new sheet after a click, not return the one
     * still on screen.
     */
    private fun sheet(title: String): View {
        TestApp.waitUntil { (shown() as? SheetFragment)?.getTitle() == title }
        return shown()!!.requireView()
    }

    private fun sheetList(view: View) = view.findViewById<RecyclerView>(R.id.recyclerViewSheet)

    /**
     * Returns the view itself first, then each child's subtree in order. Unlike texts(), hidden
     * views are included.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    private fun View.fab(id: Int) = findViewById<FloatingActionButton>(id)

    /**
     * Advances the main looper's clock by the given time and runs whatever falls due, such as
     * animations and the ad timer, without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the block in one transaction on the activity's own Realm, so listeners on that Realm
     * see the committed change.
     */
    private fun write(block: (Realm) -> Unit) = activity.dao.realm.executeTransaction(block)

    private fun toWall() {
        // Pops every back-stack entry, leaving the first screen, which must then turn out to be
        // the wall.
        activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        TestApp.waitUntil { shown() is WallFragment }
    }

    /**
     * Keeps only the favourite occurrences among the wall adapter's items. The !! throws if
     * items() is still null.
     */
    private fun favoriteRows(): List<Any?> = (activity.findViewById<RecyclerView>(R.id.wallRecyclerView).adapter as WallAdapter).items()!!
        .filterIsInstance<ProductOccurrence>()

    /** A sheet opened from the list of its category, Balades. */
    private fun fromBalades(title: String): View {
        // Opens the category by its id, then clicks the row with the given title in the category's
        // list.
        CheckoutService.openCategory(activity, "c21")
        TestApp.waitUntil { shown() is CategoryFragment }
        // The category fragment's root view is the RecyclerView itself.
        row(shown()!!.requireView() as RecyclerView, title).performClick()
        return sheet(title)
    }

    @Test
    fun standardSheetFromItsCategory() {
        val view = fromBalades("Moulin de la Hunelle")
        assertEquals("Moulin de la Hunelle", activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
        val header = texts(view.findViewById(R.id.constraintLayoutHeader))
        // Only the first four header texts are compared; whatever follows them is not checked.
        assertEquals(listOf("Moulin de la Hunelle", "Chemin du Moulin, Lessines", "4.50 €", "Réf. : MH-01"), header.take(4))
        // Tags by taxonomy position then their own; palette colours for 1 to 5, grey otherwise.
        val tags = view.findViewById<TagContainerLayout>(R.id.tagContainerLayout)
        assertEquals(listOf("Nature", "Patrimoine", "Famille"), texts(tags))
        // The first tag has dark grey text and the second has white, so each tag takes a different
        // colour path.
        assertEquals(ContextCompat.getColor(activity, R.color.colorGreyDark), (tags.getChildAt(0) as TextView).currentTextColor)
        assertEquals(Color.WHITE, (tags.getChildAt(1) as TextView).currentTextColor)
        // Two images give two pager pages and two tab dots.
        assertEquals(2, view.findViewById<ViewPager>(R.id.viewPagerImages).adapter!!.count)
        assertEquals(2, view.findViewById<TabLayout>(R.id.tabLayoutImages).tabCount)

        val list = sheetList(view)
        // Texts are trimmed before the checks below, which test membership, not order.
        val listed = rows(list).flatMap { texts(it) }.map { it.trim() }
        for (text in listOf("Moulin à eau du XVIIIe siècle, visites guidées l'été.", "Dates", "Saturday, July 3, 2027", "14:00 - 16:00", "17:00 - 18:00", "Sunday, July 4, 2027",
            "Fiche technique", "Hauteur de chute : 2,4 m", "Adresses", "Voir sur la carte", "Chemin du Moulin\n7860 Lessines\nBelgique",
            "Contact", "Accueil : +32 68 00 00 00", "Réservations : moulin@lessines.example", "Informations complémentaires",
            "Site : https://moulin.lessines.example", "Plan du site", "Suggestions", "Le moulin", "Dans la même catégorie", "Concert au parc")) {
            assertTrue(text, text in listed)
        }
        // Two schedules sit between the two days, so the second day comes exactly three texts
        // after the first: day, 14:00 - 16:00, 17:00 - 18:00, next day.
        assertEquals(listed.indexOf("Saturday, July 3, 2027") + 3, listed.indexOf("Sunday, July 4, 2027"))
        // The title shows in the header and the toolbar, but not again in the list.
        assertFalse("Moulin de la Hunelle" in listed)

        // A phone asks first, then dials.
        row(list, "Accueil : +32 68 00 00 00").performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The started activity's data is a tel: URI with the number exactly as shown, spaces
        // included.
        assertEquals("tel:+32 68 00 00 00", shadowOf(activity).nextStartedActivity.data.toString())

        // The header follows the sheet's language: a title in Arabic lays out right to left.
        write { it.where(Product2::class.java).equalTo("id", "s10").findFirst()!!.language = "ar" }
        // The Realm write is followed by 50 ms of looper time on each poll, so change
        // notifications and posted layout run before the direction is read.
        TestApp.waitUntil {
            idleFor(50)
            view.findViewById<TextView>(R.id.textViewTitle).layoutDirection == View.LAYOUT_DIRECTION_RTL
        }
    }

    @Test
    fun oneDateSheetShowsItsDateAndAsAFavouriteIsRemindedAndShownWithIt() {
        val view = fromBalades("Concert au parc")
        // A one-date sheet fills the date and schedule fields: the date in capitals, the times as
        // a start - end range.
        assertEquals(listOf("SAMEDI 19 JUIN 2027", "20:00 - 22:30"), listOf(R.id.textViewDate, R.id.textViewSchedule).flatMap { texts(view.findViewById(it)) })
        assertEquals(View.VISIBLE, view.fab(R.id.floatingActionButtonMenu).visibility)

        // Favourited: its two reminders, and the wall shows it with its date.
        view.fab(R.id.floatingActionButtonFavorite).performClick()
        // Defined as a function so that each poll reads the alarms scheduled up to that moment.
        val alarms = { shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms }
        // Favouriting this one-date sheet is expected to schedule exactly two alarms.
        TestApp.waitUntil { alarms().size == 2 }
        toWall()
        TestApp.waitUntil { favoriteRows().isNotEmpty() }
        // The expected text uses the stored date and the activity's own long format, so the check
        // does not depend on the test's locale.
        val date = activity.dateFormatLong.format(activity.dao.sheetDao.findById("s1")!!.occurrences[0]!!.date)
        // A wall row shows the title and the date in one TextView, joined by a newline.
        assertTrue("Concert au parc\n$date" in rows(activity.findViewById(R.id.wallRecyclerView)).flatMap { texts(it) })
    }

    @Test
    fun galleryPhotoOpensThePager() {
        // Opened directly by sheet id and category id, without going through a list.
        CheckoutService.openSheet(activity, "s11", "c21")
        val view = sheet("Lessines en images")
        // A gallery sheet has no sheet list at all, only the photo grid.
        assertNull(view.findViewById(R.id.recyclerViewSheet))
        val grid = view.findViewById<RecyclerView>(R.id.recyclerViewGallery)
        assertEquals(3, grid.adapter!!.itemCount)
        // Clicking the second photo (index 1) opens a pager that holds all three photos and starts
        // on index 1.
        rows(grid)[1].performClick()
        TestApp.waitUntil { shown() is PhotoPagerFragment }
        val pager = shown()!!.requireView() as ViewPager
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun fabMenuFavouriteAgendaAndShare() {
        // Opened with no category.
        CheckoutService.openSheet(activity, "s10", null)
        val first = sheet("Moulin de la Hunelle")
        // An occurrence of the list opens the sheet on it.
        row(sheetList(first), "14:00 - 16:00").performClick()
        // The title stays the same, so only a different view object shows that the occurrence's
        // sheet has replaced the first one.
        TestApp.waitUntil { shown()?.view != null && shown()!!.requireView() !== first }
        val view = sheet("Moulin de la Hunelle")
        val menu = view.fab(R.id.floatingActionButtonMenu)
        val buttons = listOf(R.id.floatingActionButtonFavorite, R.id.floatingActionButtonShare, R.id.floatingActionButtonAgenda).map { view.fab(it) }
        // Opening the menu rotates its button to 135 degrees and shows the three action buttons. A
        // second click hides them. The 500 ms idles let the animations finish.
        menu.performClick()
        idleFor(500)
        assertEquals(135f, menu.rotation)
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        menu.performClick()
        idleFor(500)
        assertTrue(buttons.none { it.visibility == View.VISIBLE })

        // Favourite: added for the occurrence, shown on the wall; from there, removed again.
        buttons[0].performClick()
        // A favourite added from an occurrence's sheet is stored for that occurrence, so the wall
        // row belongs to o10.
        toWall()
        TestApp.waitUntil { favoriteRows().isNotEmpty() }
        assertEquals("o10", (favoriteRows()[0] as ProductOccurrence).occurrence!!.id)
        val o10 = activity.dao.sheetDao.findById("s10")!!.findOccurrence("o10")!!
        // The wall row reads the title plus o10's formatted date. On the sheet it opens, the
        // favourite button removes the favourite, which leaves no FavoriteEntity.
        row(activity.findViewById(R.id.wallRecyclerView), "Moulin de la Hunelle\n" + activity.dateFormatLong.format(o10.date)).performClick()
        sheet("Moulin de la Hunelle").fab(R.id.floatingActionButtonFavorite).performClick()
        assertEquals(0L, activity.dao.realm.where(FavoriteEntity::class.java).count())

        // Agenda: the calendar's insert screen for the occurrence.
        val again = shown()!!.requireView()
        // The view is read again after the favourite was removed; the agenda and share checks
        // below act on it.
        again.fab(R.id.floatingActionButtonAgenda).performClick()
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("Moulin de la Hunelle", insert.getStringExtra(CalendarContract.Events.TITLE))
        // The event begins at the occurrence's date in milliseconds; 0 here would mean the extra
        // is missing.
        assertEquals(o10.date.time, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        // Share: the local image and the technical sheet, downloaded first.
        val image = File(activity.filesDir, "media/587/image/p10.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        // A file under the app's files folder, with a MediaFile record marked downloaded, lets
        // sharing find the sheet's image locally.
        write { it.copyToRealmOrUpdate(MediaFile().apply { type = MediaFile.defaultImageType; sheetId = "s10"; fileId = "p10"; path = image.path; downloaded = true }) }
        again.fab(R.id.floatingActionButtonShare).performClick()
        var chooser: Intent? = null
        // Sharing downloads the technical sheet first, so the chooser appears only later; the loop
        // polls until an activity has started.
        TestApp.waitUntil { chooser = shadowOf(activity).nextStartedActivity; chooser != null }
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.action)
        assertEquals("Moulin de la Hunelle", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        val streams = shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() }
        // The local image comes first, as a FileProvider content URI that mirrors its path under
        // the files folder. The technical sheet follows; its exact name is not checked.
        assertEquals("content://com.mirivia.lessines.fileprovider/media/587/image/p10.png", streams[0])
        assertTrue(streams[1].startsWith("content://com.mirivia.lessines.fileprovider/media/"))
        // The stub server records request paths, which shows that the technical sheet was fetched
        // from it.
        assertTrue("/files/guide.pdf" in server.requests)

        // A technical sheet that can't be downloaded: said, nothing shared.
        write { it.where(Product2::class.java).equalTo("id", "s10").findFirst()!!.technicalSheetLinks[0]!!.url = "${server.url}/files/missing.pdf" }
        // The first technical-sheet link now points to a path that the stub server does not serve.
        again.fab(R.id.floatingActionButtonShare).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "Le téléchargement de la fiche technique a échoué" }
        // nextStartedActivity consumes intents as it returns them, so null means nothing was
        // started since the chooser was read.
        assertNull(shadowOf(activity).nextStartedActivity)

        // The menu opened, then the sheet left before its buttons show: nothing runs on the gone view.
        again.fab(R.id.floatingActionButtonMenu).performClick()
        // Leaving right after the click and then idling 500 ms runs the menu's delayed work once
        // its view is gone. The test passes as long as nothing throws.
        toWall()
        idleFor(500)
    }

    @Test
    fun audioPlaysPausesSeeksAndARecycledItemStops() {
        val url = "${server.url}/files/audio.wav"
        // ShadowMediaPlayer now treats this URL as a 2000 ms source with no preparation delay, so
        // preparing needs no real fetch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        CheckoutService.openSheet(activity, "s10", null)
        val view = sheet("Moulin de la Hunelle")
        val player = view.findViewById<AudioPlayerView>(R.id.audioPlayerView)
        assertEquals(View.VISIBLE, player.visibility)
        // The view model is scoped to the activity, so the test reads the same state that the
        // player view observes.
        val state = ViewModelProvider(activity)[AudioPlayerViewModel::class.java].state
        // The player holds exactly one ImageButton, which toggles between play and pause.
        val button = descendants(player).filterIsInstance<ImageButton>().single()
        button.performClick()
        TestApp.waitUntil { state.value!!.isPlaying }
        idleFor(1000)
        // One second of looper time has moved the position forward. Requiring only 500 ms leaves
        // room for the time before playback started.
        assertTrue(state.value!!.positionMs >= 500)
        ViewModelProvider(activity)[AudioPlayerViewModel::class.java].performAudioAction(AudioAction.SeekTo(1500))
        // A seek through the view model moves the seek bar to the same value, 1500 of 2000.
        assertEquals(1500, descendants(player).filterIsInstance<SeekBar>().single().progress)
        button.performClick()
        assertFalse(state.value!!.isPlaying)
        // Once paused, the button offers play again.
        assertEquals("play", button.contentDescription)

        // An audio file of the list plays in place; when its item is recycled, it stops.
        val list = sheetList(view)
        row(list, "Conte du meunier").performClick()
        // After the click, the holder of the row being played is the one whose player() is set.
        val holder = rows(list).map { list.getChildViewHolder(it) as SheetAdapter.ViewHolder }.first { it.player() != null }
        val media = holder.player()!!
        TestApp.waitUntil { media.isPlaying }
        write { it.where(Product2::class.java).equalTo("id", "s10").findFirst()!!.name = "Moulin de la Hunelle (2)" }
        // The rename is expected to rebind the list. Laying it out again on each poll lets the old
        // holder be recycled, and recycling must move its player out of STARTED.
        TestApp.waitUntil { rows(list); shadowOf(media).state != ShadowMediaPlayer.State.STARTED }
    }

    @Test
    fun tourStepsLeadToTheEnd() {
        CheckoutService.openCategory(activity, "c212")
        TestApp.waitUntil { shown() is CategoryFragment }
        row(shown()!!.requireView() as RecyclerView, "2. Le bief").performClick()
        var view = sheet("2. Le bief")
        // The back-stack depth on step 2 is kept so it can be compared after moving next and back.
        val depth = activity.supportFragmentManager.backStackEntryCount
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.constraintLayoutTour).visibility)
        // The tour bar shows a label and a title for each neighbour: the previous step on one
        // side, the next on the other.
        assertEquals(listOf("Précédent", "1. Le départ", "Continuer", "3. Le moulin"), texts(view.findViewById(R.id.constraintLayoutTour)))
        view.findViewById<View>(R.id.viewNext).performClick()
        view = sheet("3. Le moulin")
        // On the last step the next side shows the end-of-tour text, with no step title.
        assertEquals(listOf("Précédent", "2. Le bief", "Fin du parcours"), texts(view.findViewById(R.id.constraintLayoutTour)))
        view.findViewById<View>(R.id.viewPrevious).performClick()
        sheet("2. Le bief")
        // Each step takes the place of the one before: back leaves the tour.
        assertEquals(depth, activity.supportFragmentManager.backStackEntryCount)
        // A sheet outside a tour has no tour bar.
        CheckoutService.openSheet(activity, "s3", "c21")
        assertEquals(View.GONE, sheet("Le moulin").findViewById<View>(R.id.constraintLayoutTour).visibility)
    }

    @Test
    fun adShowsTwoSecondsAfterOpeningOncePerSession() {
        // From the wall's carousel, a sheet without ad: nothing shows.
        val carousel = activity.findViewById<RecyclerView>(R.id.sheetsRecyclerView)
        // In the wall's carousel, the row that contains the title is the one clicked.
        rows(carousel).first { "Concert au parc" in texts(it) }.performClick()
        sheet("Concert au parc")
        // Three seconds of looper time pass on a sheet without an ad, and no dialog appears.
        idleFor(3000)
        assertNull(ShadowDialog.getLatestDialog())
        CheckoutService.openSheet(activity, "s10", null)
        sheet("Moulin de la Hunelle")
        // At 1500 ms no ad is shown, and by 2100 ms one is, so the delay falls between the two.
        idleFor(1500)
        assertNull(ShadowDialog.getLatestDialog())
        idleFor(600)
        val ad = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Fête du moulin", ad.titleView.text.toString())
        ad.dismiss()
        toWall()
        CheckoutService.openSheet(activity, "s10", null)
        sheet("Moulin de la Hunelle")
        idleFor(3000)
        // Reopening the sheet in the same session shows no second ad: one dialog in total, the
        // first.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun technicalSheetOpensInThePdfView() {
        CheckoutService.openSheet(activity, "s10", null)
        row(sheetList(sheet("Moulin de la Hunelle")), "Hauteur de chute : 2,4 m").performClick()
        // Waiting for isResumed as well as the fragment type ensures the PDF screen has set up its
        // title and buttons.
        TestApp.waitUntil { shown() is PdfViewFragment && shown()!!.isResumed }
        // The PDF view's native renderer does not load here (it logs its failure); the screen opens all the same.
        assertEquals("Moulin de la Hunelle", activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
        val send = shown()!!.requireView().findViewById<FloatingActionButton>(R.id.fabSend)
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        // The send button also goes through a chooser; the shared stream is a FileProvider URI
        // under media.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.mirivia.lessines.fileprovider/media/"))
        // The same file as a document of the sheet: the stored copy, no new download.
        val requests = server.requests.count { it == "/files/guide.pdf" }
        activity.supportFragmentManager.popBackStack()
        row(sheetList(sheet("Moulin de la Hunelle")), "Plan du site").performClick()
        TestApp.waitUntil { shown() is PdfViewFragment && shown()!!.isResumed }
        assertEquals("Plan du site", activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
        // An unchanged count means the stored copy was opened and no second download was made.
        assertEquals(requests, server.requests.count { it == "/files/guide.pdf" })
    }

    @Test
    fun downloaderStoresTheFileAndMarksItsRecord() {
        val url = "${server.url}/files/guide.pdf"
        var result = ""
        // The two callbacks set result, so polling for a non-empty string waits for whichever one
        // runs; 587 is passed through as given.
        SheetFileDownloader.downloadSheetFile(activity, 587, MediaFile.documentType, "guide.pdf", url, { result = "ok" }, { result = "failed" })
        TestApp.waitUntil { result.isNotEmpty() }
        assertEquals("ok", result)
        val record = activity.dao.realm.where(MediaFile::class.java).equalTo("name", "guide.pdf").findFirst()!!
        assertTrue(record.downloaded)
        // The stored file must be as long as the stub server's file, read from a path relative to
        // the working directory.
        assertEquals(File("stubs/server/data/files/guide.pdf").length(), File(record.path).length())
        result = ""
        SheetFileDownloader.downloadSheetFile(activity, 587, MediaFile.documentType, "missing.pdf", "${server.url}/files/missing.pdf", { result = "ok" }, { result = "failed" })
        TestApp.waitUntil { result.isNotEmpty() }
        assertEquals("failed", result)
        // No dialog may be left showing after a failed download.
        assertNull(ShadowDialog.getLatestDialog().takeIf { it.isShowing })
    }
}
