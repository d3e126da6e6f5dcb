/*
 * Builds a home wall screen from Realm data: a vertical grid of categories, messages, favourites
 * and recent sheets, plus a horizontal snapping carousel of highlighted sheets that scrolls
 * itself. onStart observes the address query, and each address change clears the wall adapter and
 * re-creates every other async query with a change listener. Each listener pushes its rows into
 * WallAdapter or SheetsAdapter. Two top-level inside and outside categories are tracked by id, and
 * insideMode picks whose children fill the category section. onStop removes all listeners and
 * queued posts, so the queries feed the screen only between onStart and onStop, while a Handler
 * steps the carousel every four seconds.
 */
package wall

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.helper.SlowdownRecyclerView
import com.mirivia.lessines.R
import com.google.android.material.appbar.AppBarLayout
import com.mirivia.app720.MyApplication
import app.res.ViewIds
import database.AddressSaver
import utils.DimensionUtils
import helpers.CategoryFilter
import queries.RealmQueries
import helpers.SheetFilters
import io.realm.Realm
import io.realm.RealmResults
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import items.CategoryPair
import items.FavoritesData
import items.SheetsData
import listeners.OnCategorySelectedListener
import model.AddressRecord
import model.Category
import model.FavoriteEntity
import model.Message
import models.Product2
import model.ProductOccurrence
import services.CheckoutService
import theme.ThemeColors
import ui.DividerDecoration
import translation.MainAppViewModel
import app.helpers.ColorBlender
import java.util.ArrayList
import java.util.Calendar

/**
 * Acts as its own OnCategorySelectedListener and is handed to WallAdapter, so a category chosen on
 * the wall opens through CheckoutService.
 */
class WallFragment : Fragment(), OnCategorySelectedListener {
    private lateinit var appViewModel: MainAppViewModel
    /**
     * True shows the children of the inside category and false those of the outside one; it starts
     * true and only setInsideMode changes it.
     */
    private var insideMode = true
    /**
     * Each RealmResults field keeps the live query whose listener feeds the UI. Its observe method
     * removes the old listeners before replacing it, and onStop strips the listeners but leaves
     * the field set.
     */
    private var mainResult: RealmResults<AddressRecord>? = null
    private var messagesResult: RealmResults<Message>? = null
    private var sheetsResult: RealmResults<Product2>? = null
    private var recentSheetsResult: RealmResults<Product2>? = null
    private var favoritesResult: RealmResults<FavoriteEntity>? = null
    private lateinit var activity: AppActivity
    /**
     * Object results from findFirstAsync for insideCategoryId and outsideCategoryId; their
     * listeners rebuild the matching child query.
     */
    private var insideCategory: Category? = null
    private var outsideCategory: Category? = null
    /**
     * Child queries of the inside and outside category; only the one matching insideMode writes
     * into the adapter.
     */
    private var categoryResult: RealmResults<Category>? = null
    private var outsideCategoryResult: RealmResults<Category>? = null
    /**
     * Async copy of the two-row insideOutside query that onCreate also reads once synchronously.
     */
    private var insideOutsideResult: RealmResults<Category>? = null
    /**
     * Ids of the first and second rows of the insideOutside query. The outside id is set only when
     * that query returns exactly two rows, so with one row there is no outside side.
     */
    private var insideCategoryId: String? = null
    private var outsideCategoryId: String? = null
    /**
     * Carousel direction for autoScroll; it flips to forward at the first item and to backward at
     * the last.
     */
    private var scrollingDown = true
    private var backgroundColor = 0
    /**
     * Shared between onViewCreated, which attaches it to the carousel, and autoScroll, which asks
     * it which item is currently snapped.
     */
    private val snapHelper = LinearSnapHelper()
    /**
     * Bound to the Looper of the thread that created the fragment; it only ever holds autoScroll
     * posts, and those are dropped in onStop, onDestroyView and onDestroy.
     */
    private val handler = Handler()
    /**
     * Reset on every carousel scroll event, including scrolls started by autoScroll's own
     * smoothScrollToPosition, because onScrolled fires for any scroll.
     */
    val lastScrollTime: Calendar = Calendar.getInstance()
    /**
     * Last verticalOffset reported by the app bar: 0 when fully expanded and negative as it
     * collapses.
     */
    var scrollOffset: Int = 0
        private set
    /**
     * Number of unread messages from the last messages callback; it keeps its previous value while
     * messages are disabled, since observeMessages is then not called.
     */
    var unreadCount: Int = 0
        private set
    /**
     * Read from preferences in onCreate and used to tint the unread-messages button.
     */
    var accentColor: Int = 0
        private set


    val isInsideMode: Boolean
        get() = insideMode

    /**
     * The host must be an AppActivity, or the cast below throws. The insideOutside query is read
     * synchronously with findAll so both ids exist before the first observeMainResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appViewModel = ViewModelProvider(requireActivity())[MainAppViewModel::class.java]
        activity = getActivity() as AppActivity
        accentColor = ThemeColors.accentColor(activity.appPreferences)
        // Blends the accent halfway with the parsed colour, then keeps the low 24 RGB bits and ORs
        // in 0xCC000000, so the alpha is 0xCC whatever the blend produced.
        backgroundColor = ColorBlender.blendColors(accentColor, Color.parseColor("#64000000"), 0.5f) and 0xffffff or 0xcc000000.toInt()
        val categories = activity.dao.categories().insideOutside().findAll()
        insideCategoryId = categories.firstOrNull()?.id
        // With exactly two rows, index 1 exists, so the non-null assertion only covers the element
        // type.
        outsideCategoryId = if (categories.size == 2) categories[1]!!.id else null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wall, container, false)
    }

    override fun onDestroy() {
        // Cleared here as well as in onStop and onDestroyView, so no autoScroll post runs after
        // the fragment is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Expanded with animation here; onStop collapses it without animation so the next onStart starts
        // from the same state.
        requireView().findViewById<AppBarLayout>(ViewIds.appBarLayout).setExpanded(true, true)
        // Re-creates the address listener removed by the last onStop; its first callback then
        // builds all the other observers.
        observeMainResult()
        // Starts the carousel loop; the first step runs 4000 ms later.
        scheduleAutoScroll()
    }

    /**
     * Mirrors the setup done in onStart and observeMainResult. Every held result and category loses
     * its change listeners, queued autoScroll posts are dropped, and the adapter is emptied.
     */
    override fun onStop() {
        super.onStop()
        mainResult?.removeAllChangeListeners()
        sheetsResult?.removeAllChangeListeners()
        messagesResult?.removeAllChangeListeners()
        insideCategory?.removeAllChangeListeners()
        outsideCategory?.removeAllChangeListeners()
        insideOutsideResult?.removeAllChangeListeners()
        categoryResult?.removeAllChangeListeners()
        outsideCategoryResult?.removeAllChangeListeners()
        recentSheetsResult?.removeAllChangeListeners()
        favoritesResult?.removeAllChangeListeners()
        handler.removeCallbacksAndMessages(null)
        // Emptying the adapter makes the next onStart repaint from fresh query results rather than
        // showing stale rows.
        val adapter = view?.findViewById<RecyclerView>(ViewIds.wallRecyclerView)?.adapter as? WallAdapter
        adapter?.clear()
        view?.findViewById<AppBarLayout>(ViewIds.appBarLayout)?.setExpanded(false, false)
    }

    /**
     * Must run before onStart, because the listeners set up there cast the wall adapter to
     * WallAdapter and the carousel adapter to SheetsAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppBarLayout>(ViewIds.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset -> onAppBarOffsetChanged(appBarLayout, verticalOffset) })
        // The button background must be a GradientDrawable or this cast throws. SRC_ATOP paints
        // the accent colour only where the shape already has pixels, so its outline and
        // transparency stay.
        val gradientDrawable = requireView().findViewById<Button>(ViewIds.unreadMessagesButton).background as GradientDrawable
        gradientDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(accentColor, BlendModeCompat.SRC_ATOP))
        val wallRecyclerView = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView)!!
        val context = requireContext()
        val wallAdapter = WallAdapter(context, activity, this, this)
        wallRecyclerView.setAdapter(wallAdapter)
        // The cast relies on the layout giving the wall list a GridLayoutManager.
        val gridLayoutManager = wallRecyclerView.layoutManager as GridLayoutManager
        gridLayoutManager.setSpanSizeLookup(WallSpanSizeLookup(wallAdapter, gridLayoutManager))
        wallRecyclerView.addItemDecoration(DividerDecoration(wallAdapter))
        val sheetsRecyclerView = requireView().findViewById<SlowdownRecyclerView>(ViewIds.sheetsRecyclerView)!!
        val baseApplication = requireContext().applicationContext as MyApplication
        val windowManager = requireActivity().windowManager
        // The same WallItemSizer serves as the carousel's decoration and as the source of the item
        // size passed to SheetsAdapter, so both use one size.
        val itemSizer = WallItemSizer(baseApplication, windowManager)
        sheetsRecyclerView.addItemDecoration(itemSizer)
        val wallItemSize = itemSizer.itemSize()

        val screenWidth = DimensionUtils.screenWidth(requireContext())
        sheetsRecyclerView.setAdapter(SheetsAdapter(activity, wallItemSize, screenWidth))
        // The snap helper settles the carousel on the item nearest the centre, which is the item
        // autoScroll treats as the current position.
        snapHelper.attachToRecyclerView(sheetsRecyclerView)
        sheetsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                lastScrollTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis())
            }
        })
        // Each tap collapses the app bar, scrolls to the first unread message if there is one, and
        // marks every message read.
        requireView().findViewById<Button>(ViewIds.unreadMessagesButton).setOnClickListener { buttonView -> scrollToFirstUnread(buttonView) }
    }

    override fun onCategorySelected(categoryId: String) {
        CheckoutService.openCategory(activity, categoryId)
    }

    /**
     * The scan returns the index of the first Message whose isRead is false. For items [a
     * category, a read message, an unread message] it stops at 2.
     */
    private fun scrollToFirstUnread(buttonView: View?) {
        requireView().findViewById<AppBarLayout>(ViewIds.appBarLayout).setExpanded(false, true)
        val wallRecyclerView = requireView().findViewById<RecyclerView?>(ViewIds.wallRecyclerView)
        val wallAdapter = wallRecyclerView?.adapter as WallAdapter
        val items = wallAdapter.items()
        if (items != null) {
            var position = 0
            // The loop ends with position -1 when no unread message exists, and then no scroll
            // starts.
            while (true) {
                if (position >= items.size) {
                    position = -1
                    break
                }
                val item = items.get(position)
                if (item is Message && !item.isRead) {
                    break
                }
                position++
            }
            if (position != -1) {
                val context = wallRecyclerView.getContext()
                val smoothScroller = object : LinearSmoothScroller(context) {
                    // -1 is SNAP_TO_START, so the target message is aligned with the top of the
                    // list rather than the nearest edge.
                    override fun getVerticalSnapPreference(): Int {
                        return -1
                    }
                }
                smoothScroller.targetPosition = position
                (wallRecyclerView.getLayoutManager() as LinearLayoutManager).startSmoothScroll(smoothScroller)
            }
        }
        // Runs whether or not an unread message was found: every unread message is marked read.
        activity.dao.realm.executeTransactionAsync { realm -> markAllMessagesRead(realm) }
    }

    /**
     * Calls unread().markAsRead() on an AddressSaver for the realm; nothing is shown from here.
     */
    private fun markAllMessagesRead(realm: Realm) {
        // Runs on Realm's async transaction thread with the realm it is given, so it must not
        // touch views.
        AddressSaver(realm).unread().markAsRead()
    }

    private fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Only stored; the value is exposed through scrollOffset.
        scrollOffset = verticalOffset
    }

    /**
     * When the category fails isValid or is not displayable, its child query is dropped. The adapter
     * list is emptied only if the inside side is the one currently shown.
     */
    private fun onInsideCategoryChanged(category: Category, changeSet: ObjectChangeSet?) {
        if (category.isValid && CategoryFilter.isDisplayable(category)) {
            // Re-creates the children query on every change of the category object, replacing the
            // previous listener.
            bindInsideCategory(category)
        } else {
            categoryResult?.removeAllChangeListeners()
            if (insideMode) {
                val adapter = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView).adapter as WallAdapter
                adapter.setCategories(emptyList<Category>(), activity.appPreferences.categoryDisplayMode)
            }
        }
    }

    private fun onOutsideCategoryChanged(category: Category, changeSet: ObjectChangeSet?) {
        // Mirrors onInsideCategoryChanged but empties the adapter only while the outside side is
        // on screen.
        if (category.isValid && CategoryFilter.isDisplayable(category)) {
            bindOutsideCategory(category)
        } else {
            outsideCategoryResult?.removeAllChangeListeners()
            if (!insideMode) {
                val adapter = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView).adapter as WallAdapter
                adapter.setCategories(emptyList<Category>(), activity.appPreferences.categoryDisplayMode)
            }
        }
    }

    private fun onFavoritesChanged(favorites: RealmResults<FavoriteEntity>, changeSet: OrderedCollectionChangeSet?) {
        // Holds a mixed list of ProductOccurrence and Category items in the order of the
        // favourites query.
        val combinedFavorites = ArrayList<Any?>()
        for (favorite in favorites) {
            val contentType = favorite.type
            // A product favourite becomes a ProductOccurrence. If occurrenceId is set but matches no
            // occurrence, or is null, it carries a null occurrence. Favourites with a null product
            // or category, or any other type, are skipped.
            if (contentType == FavoriteEntity.productType) {
                // copyFromRealm gives a detached copy of the matched occurrence, while the product
                // stays a managed object.
                favorite.product?.let { product ->
                    val occurrence = favorite.occurrenceId?.let { occurrenceId ->
                        product.occurrences.firstOrNull { it.id == occurrenceId }?.let { match -> product.realm.copyFromRealm(match) }
                    }
                    combinedFavorites.add(ProductOccurrence(product, occurrence))
                }
            } else if (contentType == FavoriteEntity.categoryType) {
                favorite.category?.let { category ->
                    combinedFavorites.add(category)
                }
            }
        }
        val adapter = view?.findViewById<RecyclerView>(ViewIds.wallRecyclerView)?.adapter as? WallAdapter
        // Null rather than empty data is passed when no favourite qualifies.
        adapter?.setFavorites(if (combinedFavorites.isNotEmpty()) FavoritesData(combinedFavorites) else null)
    }

    private fun onSheetsChanged(sheets: RealmResults<Product2>, changeSet: OrderedCollectionChangeSet?) {
        val sheetData: MutableList<Any?> = ArrayList()
        if (!activity.appPreferences.appImageUrl.isBlank()) {
            // A fixed string entry leads the carousel when appImageUrl is non-blank, so 3
            // highlighted sheets plus an image URL give 4 items.
            sheetData.add("Image de l'app")
        }
        sheetData.addAll(RealmQueries.toList(sheets))
        val sheetsView = view?.findViewById<SlowdownRecyclerView>(ViewIds.sheetsRecyclerView)
        val sheetsAdapter = sheetsView?.adapter as? SheetsAdapter
        sheetsAdapter?.setItems(sheetData)
        // The carousel is hidden with GONE when there are no sheets and no image URL.
        if (sheetData.isNotEmpty()) {
            sheetsView?.setVisibility(View.VISIBLE)
        } else {
            sheetsView?.setVisibility(View.GONE)
        }
    }

    private fun onInsideOutsideChanged(categories: RealmResults<Category>, changeSet: OrderedCollectionChangeSet?) {
        val insideCategory = categories.firstOrNull()
        val outsideCategory = if (categories.size == 2) categories[1] else null
        // Switches to inside only when outside is missing or inactive and inside is active. The
        // next check is its mirror, and the two can't both fire in one call, because after the
        // first one inside is active. When both sides are inactive, the mode stays as it is.
        if (!insideMode && (outsideCategory == null || !outsideCategory.isActive) && insideCategory != null && insideCategory.isActive) {
            setInsideMode(true)
        }
        if (insideMode && (insideCategory == null || !insideCategory.isActive) && outsideCategory != null && outsideCategory.isActive) {
            setInsideMode(false)
        }
        val adapter = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView).adapter as WallAdapter
        // The pair is shown only when both sides exist and are active; otherwise the adapter gets
        // null.
        if (insideCategory != null && insideCategory.isActive && outsideCategory != null && outsideCategory.isActive) {
            adapter.setCategoryPair(CategoryPair(insideCategory, outsideCategory))
        } else {
            adapter.setCategoryPair(null)
        }
        // The ids are compared with those from onCreate or the previous call, and only a change in
        // either re-subscribes the category objects.
        if (insideCategoryId != insideCategory?.id || outsideCategoryId != outsideCategory?.id) {
            insideCategoryId = insideCategory?.id
            outsideCategoryId = outsideCategory?.id
            refreshCategories()
        }
    }


    private fun onMessagesChanged(messages: RealmResults<Message>, changeSet: OrderedCollectionChangeSet?) {
        val messageList = RealmQueries.toList(messages)
        val unreadMessages = ArrayList<Message?>()
        for (message in messageList) {
            if (!message.isRead) {
                unreadMessages.add(message)
            }
        }
        // Counts unread messages whether or not messages are enabled.
        unreadCount = unreadMessages.size
        val showMessages = activity.appPreferences.messagesEnabled
        // getQuantityString picks the plural form for unreadCount and also uses it as the format
        // argument, so 3 unread gives the plural text filled with 3.
        if (unreadCount > 0 && showMessages) {
            val notificationButton = requireView().findViewById<Button>(ViewIds.unreadMessagesButton)
            val pluralText = activity.resources.getQuantityString(
                R.plurals.message_notification_text, unreadCount, unreadCount
            )
            notificationButton.setText(pluralText)
            notificationButton.setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<Button>(ViewIds.unreadMessagesButton).setVisibility(View.GONE)
        }

        val adapter = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView).adapter as WallAdapter
        // When messages are disabled, the wall gets an empty list, so messages disappear even
        // though the unread count was still stored.
        val messagesToShow = if (showMessages) messageList else emptyList<Message?>()
        adapter.setMessages(messagesToShow)
    }


    private fun onCategoryListChanged(categories: RealmResults<Category>, changeSet: OrderedCollectionChangeSet?) {
        // Ignored while the outside side is shown; setInsideMode reads categoryResult directly to
        // catch up when it switches back.
        if (insideMode) {
            val adapter = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView).adapter as WallAdapter
            val categoryList = RealmQueries.toList(categories)
            adapter.setCategories(categoryList, activity.appPreferences.categoryDisplayMode)
        }
    }

    private fun onOutsideCategoryListChanged(categories: RealmResults<Category>, changeSet: OrderedCollectionChangeSet?) {
        // Mirror of onCategoryListChanged for the outside side.
        if (!insideMode) {
            val adapter = requireView().findViewById<RecyclerView>(ViewIds.wallRecyclerView).adapter as WallAdapter
            val categoryList = RealmQueries.toList(categories)
            adapter.setCategories(categoryList, activity.appPreferences.categoryDisplayMode)
        }
    }

    /**
     * The filter in onRecentSheetsChanged can drop rows this query returned.
     */
    private fun observeRecentSheets() {
        recentSheetsResult?.removeAllChangeListeners()
        recentSheetsResult = activity.dao.sheetDao.recent(5)
            .findAllAsync()
            .apply {
                addChangeListener { results, changeSet ->
                    onRecentSheetsChanged(results, changeSet)
                }
            }
    }

    private fun onRecentSheetsChanged(sheets: RealmResults<Product2>, changeSet: OrderedCollectionChangeSet?) {
        val sheetList = RealmQueries.toList(sheets)
        val recentSheets = SheetFilters.filter(
            sheetList, Category.defaultFilter, true, null
        )

        val adapter = view?.findViewById<RecyclerView>(ViewIds.wallRecyclerView)?.adapter as? WallAdapter
        // Null rather than empty data is passed when the filter leaves nothing.
        adapter?.setRecentSheets(if (recentSheets.isNotEmpty()) SheetsData(recentSheets) else null)
    }

    /**
     * Any change to addresses empties the adapter and rebuilds every observer. Each observe method
     * removes its previous result's listeners first, so repeated changes replace subscriptions rather
     * than add to them.
     */
    private fun onMainResultChanged(addresses: RealmResults<AddressRecord>?, changeSet: OrderedCollectionChangeSet?) {
        val adapter = view?.findViewById<RecyclerView>(ViewIds.wallRecyclerView)?.adapter as? WallAdapter
        // Cleared first so sections from the previous round don't linger while their new queries
        // load.
        adapter?.clear()

        observeInsideOutsideCategories()
        // When a preference is off, its observe method is not called in this round.
        if (activity.appPreferences.favoritesEnabled) {
            observeFavorites()
        }

        if (activity.appPreferences.recentSheetsEnabled) {
            observeRecentSheets()
        }

        observeSheets()

        if (activity.appPreferences.messagesEnabled) {
            observeMessages()
        }

        // These read insideCategoryId and outsideCategoryId as they stand now: first from onCreate,
        // later updated by onInsideOutsideChanged, which re-runs them when an id changes.
        subscribeInsideCategory()
        subscribeOutsideCategory()
    }

    private fun scheduleAutoScroll() {
        // Each autoScroll run posts at most one follow-up, so one chain runs at a time unless
        // onStart schedules again before onStop clears it.
        handler.postDelayed({ autoScroll() }, 4000)
    }

    private fun autoScroll() {
        // Ends the loop without re-posting when the fragment has no view.
        val view = this.view?.findViewById<SlowdownRecyclerView>(ViewIds.sheetsRecyclerView) ?: return
        // Visibility is checked on the parent fragment when this one is nested, otherwise on this
        // fragment.
        val wallFragment = parentFragment ?: this
        if (activity.isShowingFragment(wallFragment)) {
            val adapter = view.adapter
            // The adapter was set in onViewCreated, so the assertion holds whenever a view exists.
            val totalItems = adapter!!.itemCount
            // Needs at least two items and more than 3000 ms since the last scroll. After a scroll
            // at t=10000 ms, a run moves the carousel only after t=13000 ms, and an earlier run
            // just re-posts.
            if (totalItems > 1 && lastScrollTime.getTimeInMillis() + 3000 < Calendar.getInstance().getTimeInMillis()) {
                val currentSnapView = snapHelper.findSnapView(view.layoutManager)
                // With no snap view, or one without a position, nothing is re-posted and
                // auto-scrolling stops until onStart runs again.
                if (currentSnapView != null) {
                    val currentPosition = (view.layoutManager as LinearLayoutManager).getPosition(currentSnapView)
                    if (currentPosition != -1) {
                        // Direction flips at the ends, so with 3 items the snapped position goes
                        // 0, 1, 2, 1, 0 and so on.
                        if (currentPosition == 0) {
                            scrollingDown = true
                        } else if (currentPosition == totalItems - 1) {
                            scrollingDown = false
                        }
                        val nextPosition = if (scrollingDown) currentPosition + 1 else currentPosition - 1
                        // Guards against stepping outside the list when the item count has shrunk
                        // since the last step.
                        if (nextPosition >= 0 && nextPosition < totalItems) {
                            view.smoothScrollToPosition(nextPosition)
                        }
                        // Schedule the next auto-scroll
                        scheduleAutoScroll()
                    }
                }
            } else {
                // Schedule the next auto-scroll if conditions are not met
                scheduleAutoScroll()
            }
        } else {
            // Schedule the next auto-scroll if not in the right context
            scheduleAutoScroll()
        }
    }


    /**
     * Each delivery runs onInsideOutsideChanged, including the first one when the async query
     * finishes loading.
     */
    fun observeInsideOutsideCategories() {
        insideOutsideResult?.removeAllChangeListeners()
        insideOutsideResult = activity.dao.categories().insideOutside().findAllAsync().apply {
            addChangeListener { results, changeSet ->
                onInsideOutsideChanged(results, changeSet)
            }
        }
    }

    /**
     * Highlighted sheets feed the carousel through onSheetsChanged.
     */
    fun observeSheets() {
        sheetsResult?.removeAllChangeListeners()
        sheetsResult = activity.dao.sheetDao.highlighted()
            .findAllAsync().apply {
                addChangeListener { results, changeSet ->
                    onSheetsChanged(results, changeSet)
                }
            }
    }

    fun observeFavorites() {
        favoritesResult?.removeAllChangeListeners()
        // The userId is read once here, so a later change of user takes effect only when the
        // observers are rebuilt.
        val query = activity.dao.favoriteDao.forUser(activity.appPreferences.userId)
        favoritesResult = query.findAllAsync().apply {
            addChangeListener { results, changeSet ->
                onFavoritesChanged(results, changeSet)
            }
        }
    }

    fun observeMessages() {
        messagesResult?.removeAllChangeListeners()
        // All messages are observed; onMessagesChanged splits out the unread ones.
        messagesResult = activity.dao.messages().all()
            .findAllAsync().apply {
                addChangeListener { results, changeSet ->
                    onMessagesChanged(results, changeSet)
                }
            }
    }

    /**
     * Removes the same listeners as onStop, minus the handler and adapter, before creating
     * the addresses query.
     */
    fun observeMainResult() {
        mainResult?.removeAllChangeListeners()
        sheetsResult?.removeAllChangeListeners()
        messagesResult?.removeAllChangeListeners()
        favoritesResult?.removeAllChangeListeners()
        insideCategory?.removeAllChangeListeners()
        outsideCategory?.removeAllChangeListeners()
        categoryResult?.removeAllChangeListeners()
        outsideCategoryResult?.removeAllChangeListeners()
        recentSheetsResult?.removeAllChangeListeners()
        insideOutsideResult?.removeAllChangeListeners()
        // Only the address query is created here. The other queries wait for its callback, which
        // Realm delivers once the async query has loaded.
        mainResult = activity.dao.addressDao.query().findAllAsync().apply {
            addChangeListener { results, changeSet ->
                onMainResultChanged(results, changeSet)
            }
        }
    }

    fun setInsideMode(insideMode: Boolean) {
        if (insideMode) {
            this.insideMode = true
            // The child categories of the newly chosen side are applied at once only if the held
            // result is loaded and valid. Otherwise the adapter keeps its list until that result's
            // own callback fires.
            categoryResult?.also { results ->
                if (results.isLoaded() && results.isValid()) {
                    // requireView and the non-null cast mean this must only run while the fragment
                    // has its view.
                    val adapter = requireView().findViewById<RecyclerView?>(ViewIds.wallRecyclerView)?.adapter as WallAdapter
                    val categories = RealmQueries.toList(results)
                    adapter.setCategories(categories, activity.appPreferences.categoryDisplayMode)
                }
            }
        } else {
            this.insideMode = false
            outsideCategoryResult?.also { results ->
                if (results.isLoaded() && results.isValid()) {
                    val adapter = requireView().findViewById<RecyclerView?>(ViewIds.wallRecyclerView)?.adapter as WallAdapter
                    val categories = RealmQueries.toList(results)
                    adapter.setCategories(categories, activity.appPreferences.categoryDisplayMode)
                }
            }
        }
    }

    /**
     * Replaces any earlier children query for the inside side; onCategoryListChanged fills the
     * wall from it while insideMode is true.
     */
    fun bindInsideCategory(category: Category) {
        categoryResult?.removeAllChangeListeners()
        categoryResult = activity.dao.categories().children(category).apply {
            addChangeListener { results, changeSet ->
                onCategoryListChanged(results, changeSet)
            }
        }
    }

    /**
     * Mirror of bindInsideCategory for the outside side.
     */
    fun bindOutsideCategory(category: Category) {
        outsideCategoryResult?.removeAllChangeListeners()
        outsideCategoryResult = activity.dao.categories().children(category).apply {
            addChangeListener { results, changeSet ->
                onOutsideCategoryListChanged(results, changeSet)
            }
        }
    }

    /**
     * Also drops the children listener, since that child query belongs to the old category;
     * onInsideCategoryChanged makes a new one once the new object loads. With a null id nothing is
     * subscribed and the old reference stays without listeners.
     */
    fun subscribeInsideCategory() {
        insideCategory?.removeAllChangeListeners()
        categoryResult?.removeAllChangeListeners()
        insideCategoryId?.let {
            insideCategory = activity.dao.categories().byId(it).findFirstAsync().apply {
                addChangeListener { category: Category, changeSet: ObjectChangeSet? ->
                    onInsideCategoryChanged(category, changeSet)
                }
            }
        }
    }

    /**
     * Same steps as subscribeInsideCategory for the outside id and its child query.
     */
    fun subscribeOutsideCategory() {
        outsideCategory?.removeAllChangeListeners()
        outsideCategoryResult?.removeAllChangeListeners()
        outsideCategoryId?.let {
            outsideCategory = activity.dao.categories().byId(it).findFirstAsync().apply {
                addChangeListener { category: Category, changeSet: ObjectChangeSet? ->
                    onOutsideCategoryChanged(category, changeSet)
                }
            }
        }
    }

    /**
     * Called when either id changes, so both category objects and their child queries are rebuilt.
     */
    fun refreshCategories() {
        subscribeInsideCategory()
        subscribeOutsideCategory()
    }

    fun scrollToTopIfNeeded() {
        val wallRecyclerView = view?.findViewById<RecyclerView>(ViewIds.wallRecyclerView)
        // A missing view or adapter counts as zero items and does nothing.
        val itemCount = wallRecyclerView?.adapter?.itemCount ?: 0
        if (itemCount > 0) {
            val wallAdapter = wallRecyclerView?.adapter as? WallAdapter
            if (wallAdapter != null && (wallAdapter.items()?.size ?: 0) > 0) {
                wallRecyclerView.smoothScrollToPosition(0)
                // This position is read just after the smooth scroll starts, so the app bar
                // expands only when the first item is already visible. Otherwise it stays as it
                // is.
                val firstVisibleItem = (wallRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                if (firstVisibleItem == 0) {
                    requireView().findViewById<AppBarLayout>(ViewIds.appBarLayout).setExpanded(true, true)
                }
            }
        }
    }

    // Category and sheet cells take a single span, every other item fills the row
    internal class WallSpanSizeLookup(
        private val adapter: WallAdapter,
        private val manager: GridLayoutManager
    ) : GridLayoutManager.SpanSizeLookup() {
        /**
         * With spanCount 3, a category cell takes 1 span so three share a row, while any other
         * view type takes all 3.
         */
        override fun getSpanSize(position: Int): Int {
            val viewType = adapter.getItemViewType(position)
            return if (viewType != WallAdapter.categoryViewType &&
                viewType != WallAdapter.sheetViewType
            ) manager.spanCount
            else 1
        }
    }
}
