/*
 * Shows a dialog whose list is fed by a live query on all Product records through
 * SalesHoursAdapter. onCreate keeps the host AppActivity, onViewCreated sets up the list and its
 * adapter, and onStart starts the asynchronous query, whose change listener pushes each new result
 * set into the adapter. onStop removes that listener, and onDestroyView clears the cached views so
 * that a new view hierarchy is looked up afresh.
 */
package app.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import io.realm.RealmResults
import model.Product
import app.res.ViewIds
import ui.DividerDecoration

/*
 * Implements the views for cart
 */
class ScheduleCartFragment : androidx.fragment.app.DialogFragment() {

	companion object {
		private val TAG = "ScheduleCart"

		fun getTag(): String {
			return TAG
		}
	}

	// Members
	private val viewCache = mutableMapOf<Int, View>() // Cache to avoid repeated lookups to the view hierarchy
	/**
	 * Kept so that its listeners can be removed on stop or before a new query starts.
	 */
	private var salesHoursResults: RealmResults<Product>? = null
	/**
	 * Set in onCreate; every method that uses it must run after that.
	 */
	private lateinit var activity: AppActivity

	/**
	 * observe the sales hours
	 */
	private fun observeSalesHours() {
		// Removing the earlier listeners first stops repeated onStart calls from piling up
		// listeners on old queries.
		salesHoursResults?.removeAllChangeListeners()

		// findAllAsync runs the query off the main thread; the listener fires when the first
		// results are ready and again after each change to Product records.
		val results = activity.dao.realm
				.where(Product::class.java)
				.findAllAsync()
		results.addChangeListener { changedResults, _ -> updateAdapter(this@ScheduleCartFragment, changedResults) }
		salesHoursResults = results
	}

	/**
	 * On change item in the cart
	 */
	private fun updateAdapter(fragment: ScheduleCartFragment, results: RealmResults<Product>) {
		((fragment.findCachedView(ViewIds.recyclerViewCart) as androidx.recyclerview.widget.RecyclerView).adapter as? SalesHoursAdapter)?.apply {
			// Runs only if the list's adapter is a SalesHoursAdapter; the non-null cast just
			// before it throws if the list view cannot be found.
			setItems(results)
		}
	}

	// Fragment lifecycle
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		activity = getActivity() as AppActivity
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.fragment_schedule_basket, container, false)
	}

	/**
	 * Fragment Lifecycle
	 */
	override fun onStart() {
		super.onStart()
		(activity.findCachedView(ViewIds.textViewTitle) as android.widget.TextView).text = getString(R.string.cart)

		// Runs after onViewCreated has set the adapter, so the first results have a list to go to.
		observeSalesHours()
	}

	/**
	 * Fragment Lifecycle
	 */
	override fun onStop() {
		// Listeners are removed before super.onStop, so no updates reach the list while the
		// fragment is stopped.
		salesHoursResults?.removeAllChangeListeners()

		super.onStop()
	}

	override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val itemRCV = findCachedView(ViewIds.recyclerViewCart) as androidx.recyclerview.widget.RecyclerView
		itemRCV.setHasFixedSize(true)
		itemRCV.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
		itemRCV.addItemDecoration(DividerDecoration(ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)))

		itemRCV.adapter = SalesHoursAdapter(activity)
	}

	/**
	 * Fragment Lifecycle
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)
		// Requested here, before the dialog's content is set, because window features cannot be
		// requested after that.
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
		return dialog
	}

	fun clearViewCache() {
		viewCache.clear()
	}

	/**
	 * Looks up a view once and caches it by id. It returns null while the fragment has no view,
	 * and a null result is not cached, so a later call tries again.
	 */
	fun findCachedView(resId: Int): View? {
		var view: View? = viewCache[resId]
		if (view == null) {
			view = getView()?.findViewById(resId)
			if (view != null) {
				viewCache[resId] = view
			}
		}
		return view
	}

	/**
	 * Fragment Lifecycle
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		// Cleared once the view is destroyed, so references to the old hierarchy are not handed
		// out for the next one.
		clearViewCache()
	}
}
