/*
 * Shows one content sheet, either as a photo gallery grid or as a detail page with a photo slider,
 * a header, a speed-dial menu of floating buttons and a RecyclerView of sections. In onResume the
 * fragment subscribes to all addresses; each address change re-subscribes to the sheet record, and
 * each sheet change runs bindSheet, which either leaves the screen or rebuilds the views through
 * bindDetails. A separate ad query for the sheet schedules an ad two seconds after it finds one
 * not yet seen this session. onPause removes every Realm listener and pending ad callback, and
 * onResume starts them again. The arguments built by newInstance are written back in
 * onSaveInstanceState under the same keys and read again in onCreate.
 */
package app.sheet

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import co.lujun.androidtagview.TagContainerLayout

import com.mirivia.app720.MyApplication
import app.res.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.adapters.SliderAdapter
import com.mirivia.app720.app.features.audio.AudioInfo
import com.mirivia.app720.app.features.audio.AudioPlayerView
import com.mirivia.app720.app.features.audio.AudioPlayerViewModel
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioItem
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioItem.Source.AudioTitle
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState
import com.mirivia.app720.common.util.InterceptFrameLayoutTag
import com.mirivia.app720.common.util.ViewPagerCustomDuration
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import com.mirivia.lessines.R

import model.AddressRecord
import models.Occurrence
import models.Product2
import model.FavoriteEntity
import com.mirivia.db.entities.AdEntity
import com.mirivia.db.entities.SheetPhoto
import com.mirivia.db.entities.SheetKind
import models.MediaFile
import model.Category

import storage.querySheetFile
import app.data.SheetRepoHelper
import app.data.SheetUtils

import app.dates.GroupDate

import app.decoration.GalleryItemDecoration

import app.helpers.AdDisplayHelper
import app.helpers.ButtonStyler
import app.helpers.CalendarHelper
import app.helpers.FavoriteStyler
import app.helpers.PriceFormatter
import app.helpers.SheetDateFormatter
import app.helpers.SheetShareHelper
import app.helpers.TaxonomyTagRenderer

import app.items.SheetDescription

import translation.MainAppViewModel

import services.CheckoutService

import app.product.ProductFragment

import theme.ThemeColors

import utils.DimensionUtils
import app.util.GeoUtils
import app.util.SheetLocaleHelper
import utils.TextViewUtils

import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

import java.io.File
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import app.ui.TitledFragment

class SheetFragment : Fragment(), TitledFragment {
    /**
     * Runs the staggered delayed show calls of the speed-dial buttons; hideFabs and onDestroyView
     * clear it so no queued show runs after a collapse or without a view.
     */
    private val fabHandler = Handler()
    /**
     * Set by bindDetails and read by showFabs to decide which secondary buttons appear when the
     * menu opens; the same holds for showAgendaFab and showShareFab.
     */
    private var showFavoriteFab = false
    /**
     * True between showFabs and hideFabs; the delayed show callbacks check it so a collapse inside
     * the delay window keeps the buttons hidden.
     */
    private var isFabExpanded = false
    /**
     * Chosen once in newInstance from the sheet type and carried through the saved state;
     * onCreateView and onViewCreated use it to pick the gallery layout or the detail layout.
     */
    private var isGallery = false
    /**
     * Last title computed by bindSheet; getTitle returns it, so it stays empty until the first
     * valid sheet has been bound.
     */
    private var title = ""
    /**
     * Kept so that subscribeAds and onPause can detach the listener from the previous ad query
     * before a new one starts.
     */
    private var adsResults: RealmResults<AdEntity>? = null
    private var addressResults: RealmResults<AddressRecord>? = null
    /**
     * Created the first time an ad is found and reused after that, so a new result first cancels
     * the ad still waiting to be shown.
     */
    private var adHandler: Handler? = null
    /**
     * Async Realm object for the current sheet; it is replaced on each subscribeSheet call, and
     * its listener is removed before replacement and in onPause.
     */
    private var sheet: Product2? = null
    private var sheetId = ""
    private var isAgendaFutur = true
    /**
     * True only when bindSheet received an invalid or unready sheet while this fragment was not
     * the one on screen; isBackEnabled reports it.
     */
    private var backEnabled = false
    private var categoryId: String? = null
    private lateinit var activity: AppActivity
    private lateinit var mainAppViewModel: MainAppViewModel
    private var accentColor = 0
    private var showAgendaFab = false
    private var showShareFab = false
    private var techSheetClientId: String? = null
    private var sheetOccurrenceId: String? = null
    lateinit var audioPlayerViewModel: AudioPlayerViewModel
    /**
     * Resets the audio player of a detail row when the RecyclerView recycles its holder, so a
     * reused row does not keep playing.
     */
    private val recyclerListener = RecyclerView.RecyclerListener { holder -> recycleViewHolder(holder) }

    /**
     * Reports the flag that bindSheet sets: true after an unusable sheet arrived while the
     * fragment was not shown, false after a good bind.
     */
    override fun isBackEnabled(): Boolean {
       return backEnabled
    }

    override fun getTitle(): String {
        return title
    }

    companion object {
        val TAG = "GalleryFragment"
        /**
         * Packs the sheet id, category, client id, occurrence id and agenda flag into the
         * arguments; isGallery is decided here from the sheet type, so a later type change does
         * not switch the layout of an existing fragment.
         */
        fun newInstance(
            sheet: Product2,
            categoryId: String?,
            techSheetClientId: String? = null,
            sheetOccurrenceId: String?,
            isAgendaFutur: Boolean
        ): SheetFragment {
            return SheetFragment().apply {
                val b = Bundle()
                b.putString("categoryId", categoryId)
                b.putString("sheet_id", sheet.id)
                b.putBoolean("isGallery", sheet.type == Product2.typeGallery)
                b.putString("techSheetClientId", techSheetClientId)
                b.putString("sheetOccurrenceId", sheetOccurrenceId)
                b.putBoolean("isAgendaFutur", isAgendaFutur)
                arguments = b
            }
        }
    }

    /**
     * Row model for a section title in the SheetAdapter list; bindDetails adds one before each
     * non-empty group of rows.
     */
    class SectionHeader(val title: String)

    /**
     * Row model for a horizontal list of sheets; isSuggestion is true for the suggestions section
     * and false for the same-category section.
     */
    class SheetListItem(
        private val activity: AppActivity,
        val sheets: List<Product2>,
        val category: Category?,
        val isSuggestion: Boolean
    )

    /**
     * Entry point for every sheet change. A null, invalid or not-ready sheet pops this fragment
     * off the back stack when it is on screen and otherwise only enables back; a good sheet clears
     * backEnabled, stores the localized title and rebuilds the views.
     */
    private fun bindSheet(sheet: Product2?) {
        if (sheet == null || !sheet.isValid || !SheetUtils.isReady(sheet)) {
            if (activity.isShowingFragment(this@SheetFragment)) {
                activity.supportFragmentManager.popBackStack()
            } else {
                backEnabled = true
            }
        } else {
            backEnabled = false
            // The !! calls expect MainAppViewModel to already hold both premium and locale values;
            // binding throws if either is still null.
            val isPremium: Boolean = mainAppViewModel.isPremium.value!!
            val locale: Locale =
                mainAppViewModel.locale.value!!
            val title = SheetLocaleHelper.formatTitle(sheet, isPremium, locale)?.text ?: ""
            // The activity toolbar title is written only while this fragment is the one shown, so
            // a fragment updating in the background does not overwrite another screen's title;
            // this.title still gets the value.
            if (activity.isShowingFragment(this@SheetFragment)) activity.findViewById<TextView>(ViewIds.textViewTitle).text =
                title
            this.title = title
            bindDetails(sheet)
        }
    }

    /**
     * Collapses the speed-dial: it turns the menu icon back to 0 degrees with a 300 ms overshoot,
     * marks the menu closed, drops any queued staggered shows and hides all three secondary
     * buttons, whichever were enabled.
     */
    private fun hideFabs() {
        ViewCompat.animate(requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu))
            .rotation(0.0f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()

        isFabExpanded = false
        fabHandler.removeCallbacksAndMessages(null)

        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonFavorite
        ).hide()
        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonShare
        ).hide()
        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonAgenda
        ).hide()
    }

    /**
     * Gives a secondary button compat padding, a 0.5 dp elevation and zero margins; onViewCreated
     * calls it only on API levels up to KITKAT_WATCH.
     */
    private fun styleFab(fab: FloatingActionButton) {
        fab.useCompatPadding = true
        fab.compatElevation = DimensionUtils.dpToPx(activity, 0.5f).toFloat()
        val param =
            fab.layoutParams as ConstraintLayout.LayoutParams
        param.setMargins(0, 0, 0, 0)
        fab.layoutParams = param
    }

    /**
     * Styles the game action button from the sheet's progress. A completed sheet gets the
     * background variant with true as the third argument and green text and icon, plus a green
     * checkmark when validated; otherwise the background gets false, text and icon are white and
     * the checkmark is hidden. Both use 5 dp corners and a 1 dp stroke value.
     */
    private fun setActionButton(image: Int, sheet: Product2) {
        val activeTextColor = ContextCompat.getColor(activity, R.color.action_button_green)
        if (sheet.isCompleted()) {
            val container = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction)
            ButtonStyler.applyBackground(
                container,
                ContextCompat.getColor(activity, R.color.action_button_green),
                true,
                ButtonStyler.buildCornerRadii(
                    true,
                    true,
                    DimensionUtils.dpToPx(activity, 5f).toFloat()
                ),
                DimensionUtils.dpToPx(activity, 1f)
            )
            requireView().findViewById<TextView>(ViewIds.textViewAction).setTextColor(activeTextColor)
            // The drawable from ContextCompat is tinted with SRC_ATOP so only its opaque pixels
            // take the color; the !! throws if the resource id cannot be resolved.
            val iconDrawable = ContextCompat.getDrawable(activity, image)!!.apply {
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    activeTextColor,
                    BlendModeCompat.SRC_ATOP
                )
            }
            requireView().findViewById<ImageView>(ViewIds.imageViewAction).setImageDrawable(iconDrawable)
            requireView().findViewById<ImageView>(ViewIds.imageViewAction).visibility = View.VISIBLE
            if (sheet.isValidated()) {
                val completeDrawable = ContextCompat.getDrawable(activity, R.drawable.app360_checkmark_big)!!.apply {
                    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        activeTextColor,
                        BlendModeCompat.SRC_ATOP
                    )
                }
                requireView().findViewById<ImageView>(ViewIds.imageViewActionDone).setImageDrawable(completeDrawable)
                requireView().findViewById<ImageView>(ViewIds.imageViewActionDone).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(ViewIds.imageViewActionDone).visibility = View.INVISIBLE
            }
        } else {
            val container = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction)
            ButtonStyler.applyBackground(
                container,
                ContextCompat.getColor(activity, R.color.action_button_green),
                false,
                ButtonStyler.buildCornerRadii(
                    true,
                    true,
                    DimensionUtils.dpToPx(activity, 5f).toFloat()
                ),
                DimensionUtils.dpToPx(activity, 1f)
            )
            requireView().findViewById<TextView>(ViewIds.textViewAction).setTextColor(Color.WHITE)
            val iconDrawable = ContextCompat.getDrawable(activity, image)!!.apply {
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    Color.WHITE,
                    BlendModeCompat.SRC_ATOP
                )
            }
            requireView().findViewById<ImageView>(ViewIds.imageViewAction).setImageDrawable(iconDrawable)
            requireView().findViewById<ImageView>(ViewIds.imageViewAction).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.imageViewActionDone).visibility = View.INVISIBLE
        }
    }

    /**
     * Reacts to the result of SheetDetailActivity: an OK result carrying a FavoriteAction re-tints
     * the favorite button as added or removed. Any other request, a cancel or a missing extra
     * leaves the button as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SheetDetailActivity.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val favoriteAction = data?.getSerializableExtra(SheetDetailActivity.extraKey) as? SheetDetailActivity.FavoriteAction
                if (favoriteAction != null) {
                    when (favoriteAction) {
                        SheetDetailActivity.FavoriteAction.ADD_TO_FAVORITES -> {
                            requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                                ViewIds.floatingActionButtonFavorite
                            ).setColorFilter(FavoriteStyler.color(activity, true))
                        }
                        SheetDetailActivity.FavoriteAction.REMOVE_FROM_FAVORITES -> {
                            requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                                ViewIds.floatingActionButtonFavorite
                            ).setColorFilter(FavoriteStyler.color(activity, false))
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the state from savedInstanceState when present, otherwise from the arguments;
     * sheet_id must be present because of the !!, and the other keys may be missing and fall back
     * to null or false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = requireActivity() as AppActivity
        mainAppViewModel = ViewModelProvider(requireActivity()).get(MainAppViewModel::class.java)
        // The view model is scoped to the activity, so the audio state outlives this fragment and
        // is shared with other screens of the same activity.
        audioPlayerViewModel = ViewModelProvider(activity)[AudioPlayerViewModel::class.java]
        accentColor = ThemeColors.accentColor(activity.appPreferences)
        val bundle = savedInstanceState ?: arguments!!

        sheetId = bundle.getString("sheet_id")!!
        categoryId = bundle.getString("categoryId")
        isGallery = bundle.getBoolean("isGallery")
        techSheetClientId = bundle.getString("techSheetClientId")
        sheetOccurrenceId = bundle.getString("sheetOccurrenceId")
        isAgendaFutur = bundle.getBoolean("isAgendaFutur")
    }

    /**
     * Inflates one layout that holds both modes and removes the unused branch: the coordinator of
     * the detail page in gallery mode, the gallery RecyclerView otherwise. Later lookups of the
     * removed branch's views return null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_sheet, container, false)
            as ConstraintLayout
        if (isGallery) view.removeView(view.findViewById<CoordinatorLayout>(R.id.coordinatorLayoutSheet))
        else view.removeView(view.findViewById<RecyclerView>(R.id.recyclerViewGallery))
        return view
    }

    /**
     * Stops the slider adapter of the photo pager, found through the activity, so it does not keep
     * auto-sliding after the view is gone; in gallery mode the lookup finds nothing and the stop
     * is skipped.
     */
    override fun onDestroyView() {
        val slider =
            activity.findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages)?.adapter as? SliderAdapter<*>
        slider?.stop()
        // The fab menu's delayed show calls need the view, so they go with it.
        fabHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("sheet_id", sheetId)
        outState.putString("categoryId", categoryId)
        outState.putBoolean("isGallery", isGallery)
        outState.putString("techSheetClientId", techSheetClientId)
        outState.putString("sheetOccurrenceId", sheetOccurrenceId)
        outState.putBoolean("isAgendaFutur", isAgendaFutur)
    }

    /**
     * Subscriptions are started here and removed in onPause, so the sheet is only bound while the
     * fragment is resumed; returning to the screen runs a fresh bind.
     */
    override fun onResume() {
        super.onResume()
        subscribeAddresses()
        subscribeAds()
    }

    private fun recycleViewHolder(viewHolder: RecyclerView.ViewHolder) {
        // Only handle ViewHolders that are SheetAdapter.ViewHolders
        if (viewHolder is SheetAdapter.ViewHolder) {
            // Stops the row's player and rewinds it to 0, so a holder reused for another row
            // starts from the beginning.
            viewHolder.player()?.stop()
            viewHolder.player()?.seekTo(0)
        }
    }

    /**
     * Pushes each new audio state from the view model into the header's AudioPlayerView; it runs
     * from the LiveData observer set up in onViewCreated.
     */
    private fun updateAudioState(fragment: SheetFragment, audioState: AudioState) {
        fragment.requireView().findViewById<AudioPlayerView>(ViewIds.audioPlayerView)
            .update(audioState)
    }

    /**
     * Toggles the speed-dial on each tap of the menu button, using isFabExpanded as the current
     * state.
     */
    private fun onFabToggleClick(
        fragment: SheetFragment,
        v: View
    ) {
        if (!isFabExpanded) {
            fragment.showFabs()
        } else {
            fragment.hideFabs()
        }
    }

    /**
     * Detaches the previous ad query before a new async query for ads of this sheet starts, so
     * repeated onResume calls do not stack listeners; results arrive in onAdsChanged.
     */
    private fun subscribeAds() {
        adsResults?.removeAllChangeListeners()
        val adsResults =
            activity.dao.adDao
                .whereSheetId(sheetId)
                .findAllAsync()
        this.adsResults = adsResults
        adsResults.addChangeListener { adsRealmResult, changeSet ->
            onAdsChanged(
                adsRealmResult,
                changeSet
            )
        }
    }

    /**
     * Picks the first ad in result order that the settings do not mark as seen this session,
     * comparing by the id as a string. If there is one, any ad already waiting is cancelled and
     * this one is shown after 2000 ms; only the id is captured, not the Realm object. With no
     * unseen ad nothing is scheduled.
     */
    private fun onAdsChanged(adsRealmResult: RealmResults<AdEntity>, changeSet: OrderedCollectionChangeSet?) {
        val firstAd = adsRealmResult.firstOrNull { ad ->
            !activity.settings.isAdSeenThisSession(ad.id.toString())
        }
        if (firstAd != null) {
            if (adHandler == null) adHandler = Handler()
            else adHandler!!.removeCallbacksAndMessages(null)
            val adId = firstAd.id
            adHandler!!.postDelayed({
                showAd(
                    this@SheetFragment,
                    adId
                )
            }, 2000)
        }
    }

    /**
     * Undoes everything onResume started: the ad, address and sheet listeners and any queued ad.
     * No binds or ads happen while paused.
     */
    override fun onPause() {
        adsResults?.removeAllChangeListeners()
        addressResults?.removeAllChangeListeners()
        sheet?.removeAllChangeListeners()
        // A pending ad waits for the sheet; onResume's subscribeAds schedules it again.
        adHandler?.removeCallbacksAndMessages(null)
        super.onPause()
    }

    /**
     * Sets up both modes once per view. Gallery mode gets a decorated grid adapter; detail mode
     * gets the photo pager, accent tints, the section adapter and the audio player. In both modes
     * the speed-dial is tinted and wired, and the favorite button starts hidden until bindDetails
     * and the menu show it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            // KitKat
            styleFab(requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonFavorite))
            styleFab(requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare))
            styleFab(requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonAgenda))
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).useCompatPadding =
                true
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).compatElevation =
                DimensionUtils.dpToPx(activity, 0.5f).toFloat()
            // The menu button also gets zero side and top margins but a 4 dp bottom margin, unlike
            // the secondary buttons, which styleFab leaves at zero on every side.
            val param =
                requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).layoutParams as ConstraintLayout.LayoutParams
            param.setMargins(
                0,
                0,
                0,
                DimensionUtils.dpToPx(activity, 4f)
            )
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).layoutParams = param
        }

        if (isGallery) {
            // GalleryItemDecoration takes the application graph here, while the detail list below
            // passes its adapter; the same decoration class is built from two different sources.
            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewGallery).addItemDecoration(
                GalleryItemDecoration((requireContext().applicationContext as MyApplication).appGraph())
            )
            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewGallery).adapter = GalleryAdapter(activity, sheetId)
        } else {
            // Slows the pager's page animation by a factor of 5 for the auto-slide.
            requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages)
                .setScrollDurationFactor(5.0)
            val params = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).layoutParams
            val screenWidth = DimensionUtils.screenWidth(activity)
            // The pager height is a third of the screen width times 2 on phones or 1.8 on tablets;
            // for a 1080 px wide screen that is 360 times 2 = 720 px, or 648 px on a tablet.
            params.height = ((screenWidth / 3) * (if (resources.getBoolean(R.bool.isTablet)) 1.8f else 2f)).toInt()
            requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).layoutParams = params
            // Binds each photo page: legend padding from the page count, the image from a local
            // file or a URL, and a click that opens the photo viewer at that position.
            // SliderAdapter is given autoSlide = true and the pager it drives.
            requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).adapter = SliderAdapter(activity,
                { itemView: View, item: SheetPhoto, position: Int ->
                    val photoView: PhotoView =
                        itemView.findViewById(R.id.imageViewSheetPhoto)
                    val tv =
                        itemView.findViewById<TextView>(R.id.textViewPhotoLegend)
                    // A single page gets 16 dp of bottom padding under the legend, two or more
                    // pages get 34 dp; the count is read on each bind, so a page bound after
                    // setItems uses the new count.
                    requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).adapter?.count?.let { count ->
                        if (count == 1) tv.setPadding(
                            tv.paddingStart,
                            tv.paddingTop,
                            tv.paddingEnd,
                            DimensionUtils.dpToPx(tv.context, 16f)
                        )
                        else {
                            tv.setPadding(
                                tv.paddingStart,
                                tv.paddingTop,
                                tv.paddingEnd,
                                DimensionUtils.dpToPx(tv.context, 34f)
                            )
                        }
                    }

                    TextViewUtils.setText(tv, item.legend())
                    // Zoom is turned off on the slide so swipes go to the pager; zooming happens
                    // in the viewer opened by the click.
                    photoView.isZoomable = false
                    val photo =
                        activity.dao.realm.querySheetFile(
                            MediaFile.defaultImageType,
                            sheetId,
                            item.id
                        ).findFirst()
                    // Source order: the downloaded file when the querySheetFile record exists with
                    // a non-empty path, then the photo URL when it is not blank. With neither, the
                    // image is cleared so a reused page does not show an older photo.
                    val photoCreator: RequestCreator? =
                        if (photo != null && photo.path.isNotEmpty()) {
                            Picasso.get().load(File(photo.path))
                        } else if (!item.url().isBlank()) {
                            Picasso.get().load(item.url())
                        } else null
                    photoCreator?.fit()?.centerCrop()?.into(photoView) ?: photoView.setImageDrawable(null)
                    // The sheet id comes from the photo item and shadows the fragment field inside
                    // this lambda, so the viewer opens the sheet the photo belongs to.
                    val sheetId = item.sheetId()
                    itemView.setOnClickListener {
                        CheckoutService.openPhoto(
                            activity,
                            sheetId,
                            position
                        )
                    }
                }, R.layout.holder_image_sheet, autoSlide = true,
                pager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages)
            )
            requireView().findViewById<TextView>(ViewIds.textViewPrice).setTextColor(accentColor)
            // Tints the first relative compound drawable of the place and schedule rows with the
            // accent color; the layout must give each of these TextViews a start drawable, or
            // indexing into the array gives null.
            requireView().findViewById<TextView>(ViewIds.textViewPlace).compoundDrawablesRelative[0].colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(accentColor, BlendModeCompat.SRC_ATOP)
            requireView().findViewById<TextView>(ViewIds.textViewSchedule).compoundDrawablesRelative[0].colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(accentColor, BlendModeCompat.SRC_ATOP)
            // The adapter gets the fragment, ids and view model it needs to render rows; it starts
            // empty, and bindDetails fills it with setItems on every sheet change.
            val adapter =
                SheetAdapter(activity, this, accentColor, sheetId, techSheetClientId, categoryId, mainAppViewModel)
            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheet).adapter = adapter
            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheet).addItemDecoration(
                GalleryItemDecoration(
                    adapter
                )
            )
            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSheet).setRecyclerListener(recyclerListener)

            val audioPlayerView = requireView().findViewById<AudioPlayerView>(ViewIds.audioPlayerView)
            // Actions from the player view, such as play or pause, go to the shared view model,
            // which then publishes the new state.
            audioPlayerView.observe(audioPlayerViewModel.state,
                { action: AudioAction -> audioPlayerViewModel.performAudioAction(action) })
            // Observe changes to the audio state
            audioPlayerViewModel.state.observe(viewLifecycleOwner) { audioState -> updateAudioState(this, audioState) }
        }
        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonAgenda
        ).setColorFilter(accentColor)
        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonShare
        ).setColorFilter(accentColor)
        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonMenu
        ).setColorFilter(Color.WHITE)
        // The menu button takes the accent color as its background while its icon is tinted white;
        // the agenda and share buttons tint their icons with the accent instead.
        requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).backgroundTintList =
              ColorStateList.valueOf(accentColor) // Custom background color here

        val favoriteFab = requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
            ViewIds.floatingActionButtonFavorite
        )

        // The favorite button stays GONE until showFabs makes it INVISIBLE and then shows it, so
        // it never appears while the menu is closed.
        favoriteFab.visibility = View.GONE

        requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).setOnClickListener { v ->
            onFabToggleClick(
                this@SheetFragment,
                v
            )
        }
    }

    /**
     * Hands the ad id to AdDisplayHelper with the host activity; it runs from the 2000 ms callback
     * scheduled in onAdsChanged.
     */
    private fun showAd(fragment: SheetFragment, adId: Long) {
        AdDisplayHelper.showAd(fragment.activity, adId)
    }

    /**
     * Opens the speed-dial: the menu icon turns 135 degrees and each enabled secondary button is
     * set INVISIBLE, then shown 10, 100 and 190 ms later for favorite, share and agenda, so they
     * appear one after another. Disabled buttons keep their hidden state.
     */
    private fun showFabs() {
        ViewCompat.animate(requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu))
            .rotation(135f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()

        val favoriteFab =
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonFavorite)
        if (showFavoriteFab) {
            favoriteFab.visibility = View.INVISIBLE
            fabHandler.postDelayed({ showFavoriteFabIfExpanded(this@SheetFragment) }, 10)
        }

        val shareFab =
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare)
        if (showShareFab) {
            shareFab.visibility = View.INVISIBLE
            fabHandler.postDelayed({ showShareFabIfExpanded(this@SheetFragment) }, 100)
        }

        val agendaFab =
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonAgenda)
        if (showAgendaFab) {
            agendaFab.visibility = View.INVISIBLE
            fabHandler.postDelayed({ showAgendaFabIfExpanded(this@SheetFragment) }, 190)
        }

        isFabExpanded = true
    }

    /**
     * Shows the favorite button only if the menu is still open when the delayed call runs; a
     * collapse within the 10 ms delay keeps it hidden.
     */
    private fun showFavoriteFabIfExpanded(fragment: SheetFragment) {
        if (fragment.isFabExpanded) {
            fragment.requireView()
                .findViewById<FloatingActionButton>(ViewIds.floatingActionButtonFavorite).show()
        }
    }

    /**
     * Same guard for the share button after its 100 ms delay.
     */
    private fun showShareFabIfExpanded(fragment: SheetFragment) {
        if (fragment.isFabExpanded) {
            fragment.requireView()
                .findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare).show()
        }
    }

    /**
     * Same guard for the agenda button after its 190 ms delay.
     */
    private fun showAgendaFabIfExpanded(fragment: SheetFragment) {
        if (fragment.isFabExpanded) {
            fragment.requireView()
                .findViewById<FloatingActionButton>(ViewIds.floatingActionButtonAgenda).show()
        }
    }

    /**
     * Rebuilds every part of the detail page from the sheet in a fixed order: menu buttons, tour
     * bar, product or gallery content, photos, header, and then the list of sections given to
     * SheetAdapter. Gallery sheets stop after their grid is filled.
     */
    private fun bindDetails(sheet: Product2) {
        val category = categoryId?.let { activity.dao.categories().findCategory(it) }
        // The occurrence matching sheetOccurrenceId, or null if there is no id or no match; it
        // decides the favorite, agenda and date rows.
        val sheetOccurrence: Occurrence? =
            sheet.findOccurrence(sheetOccurrenceId)

        // Favorites need the preference turned on and either a matched occurrence or a sheet
        // without occurrences, so a sheet with dates but no chosen occurrence cannot be favorited
        // from here.
        showFavoriteFab =
            activity.appPreferences.favoritesEnabled && (sheetOccurrence != null || sheet.occurrences.size == 0)
        showAgendaFab = sheetOccurrence != null
        showShareFab = sheet.isShareable()

        // Counts the enabled secondary buttons; with favorites on, a matched occurrence and a
        // shareable sheet this is 3, and with none enabled it is 0 and the menu button is hidden.
        val visibleFabCount =
            (if (showFavoriteFab) 1 else 0) + (if (showAgendaFab) 1 else 0) + (if (showShareFab) 1 else 0)

        val favoriteFab =
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonFavorite)
        FavoriteStyler.style(
            favoriteFab,
            this.activity,
            showFavoriteFab,
            FavoriteEntity.productType,
            this.sheetId,
            sheetOccurrence?.favoriteId
        )
        // The click captures this bind's occurrence, so a later bind replaces it with a listener
        // for the new one.
        requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonAgenda).setOnClickListener { v ->
            onAgendaClick(
                sheetOccurrence,
                sheet,
                this,
                v
            )
        }
        ViewCompat.animate(requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu))
            .rotation(0.0f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
        if (visibleFabCount > 0) requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).visibility =
            View.VISIBLE
        else
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonMenu).visibility =
                View.GONE
        SheetShareHelper.setupShareButton(
            requireView().findViewById<FloatingActionButton>(ViewIds.floatingActionButtonShare),
            this.activity,
            showShareFab,
            this.sheetId,
            techSheetClientId
        )

        // Every rebind collapses the menu, so a sheet change while it is open hides buttons that
        // may no longer apply; the menu was already turned back to 0 just above.
        hideFabs()
        val sheetNavigator = SheetNavigator(this.activity, this.activity.dao, this.sheetId, categoryId)
        // The tour bar appears only when the navigator allows navigation and at least one neighbor
        // exists; previousSheet and nextSheet are called once more below for their values.
        if (sheetNavigator.isNavigable() && (sheetNavigator.previousSheet() != null || sheetNavigator.nextSheet() != null)) {
            val previousSheetNavigation = sheetNavigator.previousSheet()
            val nextSheetNavigation = sheetNavigator.nextSheet()
            // A missing neighbor keeps its slot INVISIBLE, not GONE, so the other side keeps its
            // place, and its click listener is removed.
            if (previousSheetNavigation == null) {
                requireView().findViewById<TextView>(ViewIds.textViewPrevious).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(ViewIds.textViewPreviousTitle).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(ViewIds.imageViewPrevious).visibility = View.INVISIBLE
                requireView().findViewById<View>(ViewIds.viewPrevious).setOnClickListener(null)
            } else {
                requireView().findViewById<TextView>(ViewIds.textViewPrevious).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.textViewPreviousTitle).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(ViewIds.imageViewPrevious).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.textViewPreviousTitle).text = previousSheetNavigation.title
                val sheetId = previousSheetNavigation.id
                requireView().findViewById<View>(ViewIds.viewPrevious).setOnClickListener { v -> onPreviousSheetTour(this, sheetId, v) }
            }

            if (nextSheetNavigation == null) {
                requireView().findViewById<TextView>(ViewIds.textViewNext).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(ViewIds.textViewNextTitle).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(ViewIds.imageViewNext).visibility = View.INVISIBLE
                requireView().findViewById<View>(ViewIds.viewNext).setOnClickListener(null)
            } else {
                requireView().findViewById<TextView>(ViewIds.textViewNext).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(ViewIds.imageViewNext).visibility = View.VISIBLE
                val nextLabel = requireView().findViewById<TextView>(ViewIds.textViewNext)
                // On the last tour step the next side shows the end-tour label with no title, and
                // the title view becomes GONE; otherwise it shows the continue label and the next
                // sheet's title.
                if (!nextSheetNavigation.isLastTourStep) {
                    nextLabel.text = activity.getString(R.string.text_continue)
                    requireView().findViewById<TextView>(ViewIds.textViewNextTitle).text = nextSheetNavigation.title
                    requireView().findViewById<TextView>(ViewIds.textViewNextTitle).visibility = View.VISIBLE
                } else {
                    nextLabel.text = activity.getString(R.string.end_tour)
                    requireView().findViewById<TextView>(ViewIds.textViewNextTitle).text = ""
                    requireView().findViewById<TextView>(ViewIds.textViewNextTitle).visibility = View.GONE
                }

                val sheetId = nextSheetNavigation.id
                requireView().findViewById<View>(ViewIds.viewNext).setOnClickListener { v ->
                    onNextSheetTour(this, sheetId, v)
                }
            }

            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutTour).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutTour).setBackgroundColor(accentColor)
        } else {
            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutTour).visibility = View.GONE
        }

        // Product sheets put a ProductFragment into the frame and continue with the page; gallery
        // sheets only hand their images to the grid adapter and return, since the detail views
        // were removed in onCreateView.
        if (sheet.type == Product2.typeProduct) {
            requireView().findViewById<FrameLayout>(ViewIds.frameLayoutProduct).visibility = View.VISIBLE
            // replace swaps out the ProductFragment from a previous bind, so rebinding does not
            // stack child fragments.
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.frameLayoutProduct,
                    ProductFragment.newInstance(sheetId, openTechSheet = false), "ProductFragment"
                )
                .commit()
        } else if (sheet.type == Product2.typeGallery) {
            (requireView().findViewById<RecyclerView?>(ViewIds.recyclerViewGallery)?.adapter as? GalleryAdapter)
                ?.setItems(sheet.images)
            return
        }

        val photos = sheet.images.toList()
        // With no photos, the slider is emptied and the pager and its dot tabs are hidden; with
        // one photo the pager shows without tabs, and with two or more the tabs are linked to the
        // pager.
        if (photos.isEmpty()) {
            val photoSlider =
                requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).adapter as SliderAdapter<SheetPhoto>
            photoSlider.setItems(emptyList(), false)
            requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).visibility = View.GONE
            requireView().findViewById<TabLayout>(ViewIds.tabLayoutImages).visibility = View.GONE
        } else {
            requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).visibility = View.VISIBLE
            if (photos.size > 1) {
                requireView().findViewById<TabLayout>(ViewIds.tabLayoutImages).visibility = View.VISIBLE
                requireView().findViewById<TabLayout>(ViewIds.tabLayoutImages).setupWithViewPager(
                    requireView().findViewById(ViewIds.viewPagerImages),
                    true
                )
            } else {
                requireView().findViewById<TabLayout>(ViewIds.tabLayoutImages).visibility = View.GONE
            }

            val photoSlider =
                requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerImages).adapter as SliderAdapter<SheetPhoto>
            // The second argument is true only when there is more than one photo; the empty case
            // above passes false.
            photoSlider.setItems(photos, photos.size > 1)
        }

        // Only standard and app-info sheets keep the header with the title, audio, place, price,
        // reference, tags and action button; every other type hides it.
        if (sheet.type != Product2.typeStandard && sheet.type != Product2.typeAppInfo) {
            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutHeader).visibility = View.GONE
        } else {
            // The player is set up only when the sheet has an audio URL and a positive duration;
            // the duration is turned to milliseconds, so 90 s becomes 90000 ms. The view is then
            // updated with the current shared state, which the !! requires to be set.
            if (sheet.audioUrl().isNotEmpty() && sheet.audioDurationSeconds() > 0) {
                requireView().findViewById<AudioPlayerView>(ViewIds.audioPlayerView)
                    .setupAudio(
                        AudioItem(
                            title = AudioTitle(title = sheet.audioUrl()),
                            subtitle = sheet.audioTitle(),
                            player = null,
                            audioInfo = AudioInfo(
                                sheetTitle = sheet.audioTitle(),
                                sheetId = sheetId,
                                durationInMillis = sheet.audioDurationSeconds() * 1000,
                                categoryId = categoryId,
                            )
                        )
                    )
                requireView().findViewById<AudioPlayerView>(ViewIds.audioPlayerView)
                    .update(audioPlayerViewModel.state.value!!)
                requireView().findViewById<AudioPlayerView>(ViewIds.audioPlayerView).visibility = View.VISIBLE
            } else
                requireView().findViewById<AudioPlayerView>(ViewIds.audioPlayerView).visibility = View.GONE
            val isPremium: Boolean = mainAppViewModel.isPremium.value!!
            val locale: Locale =
                mainAppViewModel.locale.value!!

            val title = SheetLocaleHelper.formatTitle(sheet, isPremium, locale)
            // The sheet's locale from SheetLocaleHelper gives the layout direction; the title,
            // header, place, schedule, price and reference rows all take it, so a right-to-left
            // sheet is laid out right-to-left even in a left-to-right app.
            val sheetDirection = SheetLocaleHelper.direction(sheet, isPremium, locale)
            if (title != null) {
                requireView().findViewById<TextView>(ViewIds.textViewTitle).text =
                    title.text
            } else {
                requireView().findViewById<TextView>(ViewIds.textViewTitle).text = ""
            }
            val layoutDirection =
                TextUtils.getLayoutDirectionFromLocale(sheetDirection)
            requireView().findViewById<TextView>(ViewIds.textViewTitle).layoutDirection =
                layoutDirection
            requireView().findViewById<TextView>(ViewIds.textViewTitle).textDirection =
                if (layoutDirection == View.LAYOUT_DIRECTION_LTR) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutHeader).layoutDirection =
                layoutDirection
            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutHeader).textDirection =
                if (layoutDirection == View.LAYOUT_DIRECTION_LTR) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
            requireView().findViewById<TextView>(ViewIds.textViewPlace).layoutDirection =
                layoutDirection
            requireView().findViewById<TextView>(ViewIds.textViewSchedule).layoutDirection =
                layoutDirection
            requireView().findViewById<TextView>(ViewIds.textViewPrice).layoutDirection =
                layoutDirection
            requireView().findViewById<TextView>(ViewIds.textViewRef).layoutDirection =
                layoutDirection

            TextViewUtils.setText(requireView().findViewById<TextView>(ViewIds.textViewPlace), sheet.place())

            // Standard sheets show their formatted price, or null when none is set; the app-info
            // sheet shows a fixed text in the price slot instead.
            if (sheet.type != Product2.typeAppInfo)
                TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewPrice),
                    sheet.price?.let {
                        PriceFormatter.formatPrice(
                            activity,
                            it.toDouble()
                        )
                    }
                )
            else
                TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewPrice),
                    "5.18.6"
                )
            // Hack to overwrite ref with a date
            if (sheet.type == Product2.typeAppInfo) {
                TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewRef),
                    activity.dateFormatLong
                        .format(
                            Date().apply {
                                // updateTime is in seconds and Date takes milliseconds, so
                                // 1000 s becomes 1000000 ms.
                                time =
                                    activity.appPreferences.updateTime * DateUtils.SECOND_IN_MILLIS
                            }
                        ))
            } else {
                // Sheets of a non-default kind show the reference inside the sheet_ref_label_start
                // string; default-kind sheets show it as it is. An empty reference becomes null in
                // both cases.
                if (sheet.kind() != SheetKind.default()) TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewRef),
                    sheet.reference().ifEmpty { null }?.let {
                        activity.getString(
                            R.string.sheet_ref_label_start,
                            it
                        )
                    }) else TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewRef),
                    sheet.reference().ifEmpty { null })
            }// Or standard behaviour
            val tagContainerLayout = requireView().findViewById<TagContainerLayout>(ViewIds.tagContainerLayout)

            // TaxonomyTagRenderer decides the tag container's visibility, and the wrapper frame
            // below copies GONE or VISIBLE from it, so an empty tag list leaves no wrapper space.
            TaxonomyTagRenderer.renderTags(activity, tagContainerLayout, sheet)
            if (requireView().findViewById<TagContainerLayout>(ViewIds.tagContainerLayout).visibility ==
                View.GONE) requireView().findViewById<InterceptFrameLayoutTag>(ViewIds.interceptFrameLayoutTags).visibility =
                    View.GONE
            else requireView().findViewById<InterceptFrameLayoutTag>(ViewIds.interceptFrameLayoutTags).visibility =
                View.VISIBLE

            requireView().findViewById<ImageView>(ViewIds.imageViewActionDone).visibility = View.GONE
            requireView().findViewById<ImageView>(ViewIds.imageViewAction).visibility = View.GONE

            // The action button is first reset to the unfilled style with 6 dp corners and no
            // icons; setActionButton below restyles it with 5 dp corners only for quiz, memory and
            // puzzle labels.
            ButtonStyler.applyBackground(
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction),
                ContextCompat.getColor(activity, R.color.action_button_green),
                false,
                ButtonStyler.buildCornerRadii(
                    true,
                    true,
                    DimensionUtils.dpToPx(activity, 6f).toFloat()
                ),
                DimensionUtils.dpToPx(activity, 1f)
            )

            requireView().findViewById<TextView>(ViewIds.textViewAction).setTextColor(Color.WHITE)
            // A blank label or the none label removes the action button and its listener;
            // otherwise its text is the sheet's category with a capital first letter and its click
            // opens the game.
            if (sheet.label().isEmpty() || sheet.label() == Product2.typeNone) run {
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction).setOnClickListener(null)
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction).visibility = View.GONE
            }
            else {
                requireView().findViewById<TextView>(ViewIds.textViewAction).setTextColor(Color.WHITE)
                requireView().findViewById<TextView>(ViewIds.textViewAction).text =
                    sheet.category().capitalize()
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction)
                    .setOnClickListener { v -> onActionButtonClick(this, sheet, v) }
                // Product sheets, compared without case, keep the default style; for the others,
                // labels other than quiz, memory and puzzle also keep it and get no icon.
                if (!sheet.type.equals(Product2.typeProduct, ignoreCase = true)) run {
                    when (sheet.label()) {
                        Product2.typeQuiz,
                        Product2.typeQuizAlt -> {
                            setActionButton(R.drawable.app360_quizz, sheet)
                        }
                        Product2.typeMemory -> {
                            setActionButton(R.drawable.app360_memory, sheet)
                        }
                        Product2.typePuzzle -> {
                            setActionButton(R.drawable.app360_puzzle, sheet)
                        }
                    }
                }
                requireView().findViewById<LinearLayout>(ViewIds.linearlayoutAction).visibility = View.VISIBLE
            }

            requireView().findViewById<ConstraintLayout>(ViewIds.constraintLayoutHeader).visibility = View.VISIBLE
        }

        // Rows are added in this order, and the adapter shows them in this order: description,
        // occurrence groups, technical sheet, addresses, contacts, links and documents,
        // suggestions, then sheets of the same category. Each section header is added only when
        // its section has rows.
        val items: MutableList<Any> = ArrayList()
        val sectionHeaderTitle: String?

        if (!sheet.description.isBlank()) items.add(
            SheetDescription(
                sheet
            )
        )

        // Dates use the sheet's own locale with the full DateFormat style; the date and schedule
        // rows are filled only for a matched occurrence and are hidden otherwise.
        if (sheet.hasDates()) {
            val isPremium: Boolean = mainAppViewModel.isPremium.value!!
            val locale: Locale =
                SheetLocaleHelper.direction(sheet, isPremium, mainAppViewModel.locale.value!!)
            requireView().findViewById<TextView>(ViewIds.textViewDate).setTextColor(accentColor)
            if (sheetOccurrence != null) {
                TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewDate),
                    SheetDateFormatter.formatDateRange(
                        activity.appPreferences.startWeek(),
                        sheetOccurrence,
                        DateFormat.getDateInstance(DateFormat.FULL, locale),
                        DateFormat.getDateInstance(DateFormat.FULL, locale)
                    )
                )
                TextViewUtils.setText(
                    requireView().findViewById<TextView>(ViewIds.textViewSchedule),
                    SheetDateFormatter.formatTimeRange(sheetOccurrence)
                )
            } else {
                requireView().findViewById<TextView>(ViewIds.textViewDate).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.textViewSchedule).visibility = View.GONE
            }
            // The week-start preference is passed to the start and end date helpers of each
            // occurrence.
            val firstDayEnd: Int = activity.appPreferences.startWeek()
            // Occurrences are grouped only when there are two or more; a single occurrence is
            // shown only through the header date rows.
            if (sheet.occurrences.size > 1) {
                items.add(
                    SectionHeader(
                        activity.getString(
                            R.string.sheet_title_occurrences
                        )
                    )
                )
                // Occurrences whose start and end dates match after GroupDate.startOf share one
                // key and become one group row; a missing end gives the key (start, null). The
                // LinkedHashMap keeps groups in the order their first occurrence appears.
                val groups = LinkedHashMap<Pair<Date?, Date?>, MutableList<Occurrence>>()
                for (occurrence in sheet.occurrences) {
                    val start = GroupDate.startOf(
                        GroupDate.toCalendar(
                            SheetDateFormatter.getStartDate(
                                occurrence,
                                firstDayEnd
                            )
                        )
                    ).time
                    val end =
                        SheetDateFormatter.getEndDate(occurrence, firstDayEnd)
                            ?.let { GroupDate.startOf(GroupDate.toCalendar(it)).time }

                    groups.getOrPut(Pair(start, end)) { ArrayList() }.add(occurrence)
                }
                for (entry in groups.entries) {
                    items.add(
                        SheetAdapter.OccurrenceGroup(
                            entry
                        )
                    )
                }
            }
        } else {
            requireView().findViewById<TextView>(ViewIds.textViewDate).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.textViewSchedule).visibility = View.GONE
        }

        // The technical sheet adds its header and its raw item list when it exists and has at
        // least one item.
        if (sheet.techSheet()?.items()?.isNotEmpty() == true) {
            items.add(
                SectionHeader(
                    activity.getString(
                        R.string.sheet_section_title_fiche_technique
                    )
                )
            )
            items.addAll(sheet.techSheet()!!.items())
        }
        // Addresses get a header, then a map row when at least one address has coordinates, then
        // one row per address; addresses without coordinates still get their row.
        if (!sheet.hasNoAddresses()) {
            val addresses = sheet.addresses()
            if (addresses.isNotEmpty()) {
                items.add(SectionHeader(activity.getString(R.string.addresses)))

                val coords =
                    addresses.mapNotNull { GeoUtils.toLatLng(it) }
                if (coords.isNotEmpty()) {
                    // true when there is a single address and it has no value
                    val singleAddress =
                        if (addresses.size == 1) addresses else null
                    // The map row's flag is true only when exactly one address exists and its
                    // value is null; tapping the map opens this sheet through CheckoutService.
                    items.add(
                        SheetAdapter.MapItem(
                            coords,
                            singleAddress?.firstOrNull()?.let {
                                it.getValue() == null
                            } == true) {
                            CheckoutService.openSheet(
                                this.activity,
                                this.sheetId,
                                categoryId
                            )
                        }
                    )
                }
                items.addAll(addresses)
            }
        }

        val phones =
            sheet.phones()
        val emails =
            sheet.emails()
        // One contact header covers phones and emails together; phones come before emails.
        if (phones.isNotEmpty() || emails.isNotEmpty()) {
            items.add(
                SectionHeader(
                    activity.getString(
                        R.string.sheet_section_title_contact
                    )
                )
            )
            if (phones.isNotEmpty()) items.addAll(phones)
            if (emails.isNotEmpty()) items.addAll(emails)
        }

        val links =
            sheet.links()
        val attachments =
            sheet.documents
        // Links and attached documents share the complementary information header, links first.
        if (links.isNotEmpty() || attachments.isNotEmpty()) {
            items.add(
                SectionHeader(
                    activity.getString(
                        R.string.sheet_section_title_informations_complementaires
                    )
                )
            )
            if (links.isNotEmpty()) items.addAll(links)
            if (attachments.isNotEmpty()) items.addAll(attachments)
        }

        // Suggestions without a product, or whose product is invalid or not ready, are dropped; if
        // none are left, no header is added. The header uses the sheet's own suggestions title, or
        // the default string when it is empty.
        val suggestions = sheet.suggestions().toList()
        if (suggestions.isNotEmpty()) {
            val suggestedSheets =
                suggestions.mapNotNull { it.product() }.filter { it.isValid && SheetUtils.isReady(it) }
            if (suggestedSheets.isNotEmpty()) {
                sectionHeaderTitle = sheet.suggestionsTitle().ifEmpty { null } ?: activity.getString(
                    R.string.sheet_section_title_suggestions
                )
                items.add(
                    SectionHeader(
                        sectionHeaderTitle
                    )
                )
                items.add(
                    SheetListItem(
                        activity,
                        suggestedSheets,
                        category,
                        true
                    )
                )
            }
        }

        // Same-category sheets are listed only when the sheet belongs to a category, the category
        // was found, and the sheet is not a default-kind sheet in a hidden or locked category.
        if (sheet.isInCategory()) if (category != null) if (!(sheet.kind() == SheetKind.default() && (category.kind() == Category.typeHidden || category.kind() == Category.typeLocked)
                    )
            ) {
                // The category query honors isAgendaFutur, is then filtered by the current
                // location from the activity's view model, and removes this sheet, so it never
                // suggests itself.
                val query = activity.dao.sheetDao.query(
                    category,
                    isAgendaFutur,
                    true,
                    true
                ).findAll()
                val sameCategorySheets =
                    SheetRepoHelper.filterByLocation(
                        query,
                        category,
                        activity.locationViewModel.location.value
                    ).filter { it.id != sheetId }
                if (sameCategorySheets.isNotEmpty()) {
                    items.add(
                        SectionHeader(
                            activity.getString(
                                R.string.in_the_same_category
                            )
                        )
                    )
                    items.add(
                        SheetListItem(
                            activity,
                            sameCategorySheets,
                            category,
                            false
                        )
                    )
                }
            }

        // The cast gives null when the list view is missing or holds another adapter, and then the
        // rows are not sent; the second argument of setItems tells the adapter whether the menu
        // button is shown.
        val sheetAdapter =
            requireView().findViewById<RecyclerView?>(ViewIds.recyclerViewSheet)?.adapter as? SheetAdapter
        if (sheetAdapter != null) {
            sheetAdapter.setFavoriteVisible(
                showFavoriteFab
            )
            sheetAdapter.setSheet(sheet)
            sheetAdapter.setItems(
                items,
                visibleFabCount > 0
            )
        }
    }

    /**
     * Bounces the agenda button for 300 ms and adds the occurrence to the calendar under the
     * localized title; with no occurrence the tap does nothing, although the button is then not
     * enabled in the menu.
     */
    private fun onAgendaClick(occurrence: Occurrence?, sheet: Product2, fragment: SheetFragment, view: View) {
        if (occurrence != null) {
            YoYo.with(Techniques.BounceIn).duration(300).playOn(view)
            val context = view.context
            val isPremium: Boolean = fragment.mainAppViewModel.isPremium.value!!
            val locale: Locale = fragment.mainAppViewModel.locale.value!!
            val title = SheetLocaleHelper.formatTitle(sheet, isPremium, locale)?.text ?: ""
            CalendarHelper.addToCalendar(context, title, occurrence)
        }
    }

    /**
     * Opens the previous tour sheet with a right-to-left transition, keeping the current category.
     */
    private fun onPreviousSheetTour(fragment: SheetFragment, previousSheetTourId: String, view: View) {
        CheckoutService.openTourSheet(
            fragment.activity,
            previousSheetTourId,
            fragment.categoryId,
            CheckoutService.Transition.FROM_RIGHT_TO_LEFT,
            true
        )
    }

    /**
     * Opens the next tour sheet in the same category with replace = true and the default
     * transition.
     */
    private fun onNextSheetTour(fragment: SheetFragment, nextSheetTourId: String, view: View) {
        CheckoutService.openTourSheet(
            fragment.activity,
            nextSheetTourId,
            fragment.categoryId,
            replace = true
        )
    }

    /**
     * Opens the game only if the sheet id still resolves in the sheet DAO; the sheet passed to
     * openGame is the one captured at bind time.
     */
    private fun onActionButtonClick(fragment: SheetFragment, sheet: Product2, view: View) {
        if (fragment.activity.dao.sheetDao.findById(fragment.sheetId) != null) {
            CheckoutService.openGame(fragment.activity, sheet, fragment.categoryId)
        }
    }

    /**
     * Replaces the sheet subscription with a fresh async lookup; the listener runs when the record
     * loads and on every later change, and each run rebinds through onSheetChanged.
     */
    private fun subscribeSheet() {
        sheet?.removeAllChangeListeners()
        sheet =
            activity.dao.sheetDao.whereSheetId(sheetId).findFirstAsync()
                ?.apply {
                    addChangeListener { sheet: Product2, changeSet: ObjectChangeSet? ->
                        onSheetChanged(this@SheetFragment, sheet, changeSet)
                    }
                }
    }

    /**
     * Any change in the address table re-subscribes the sheet, so address edits lead to a full
     * rebind. The sheet listener is removed first, so no bind runs until this async query delivers
     * its first result.
     */
    private fun subscribeAddresses() {
        addressResults?.removeAllChangeListeners()
        sheet?.removeAllChangeListeners()

        val addressResults =
            activity.dao.addressDao.query().findAllAsync()
        addressResults.addChangeListener { _, _ -> subscribeSheet() }
        this@SheetFragment.addressResults = addressResults
    }

    /**
     * Ignores the change set and rebinds the whole sheet; bindSheet itself handles a deleted or
     * invalid record.
     */
    private fun onSheetChanged(fragment: SheetFragment, sheet: Product2, changeSet: ObjectChangeSet?) {
        fragment.bindSheet(sheet)
    }
}
