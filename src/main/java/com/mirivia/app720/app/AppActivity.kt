package com.mirivia.app720.app

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.res.ViewIds
import app.ui.TitledFragment
import base.BaseActivity
import com.mirivia.lessines.R
import model.AppPreference
import queries.RealmQueries
import viewmodels.LocationViewModel
import wall.WallFragment
import java.text.DateFormat

/**
 * The installed app's main screen: a title bar over one fragment at a time, the wall first.
 */
class AppActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    lateinit var appPreferences: AppPreference
    val dateFormatLong: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
    val locationViewModel: LocationViewModel by lazy { ViewModelProvider(this)[LocationViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appPreferences = RealmQueries.appPreferenceQuery(dao.realm).findFirst()!!
        setContentView(R.layout.activity_app)
        supportFragmentManager.addOnBackStackChangedListener(this)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(ViewIds.fragment_container, WallFragment()).commit()
        }
        onBackStackChanged()
    }

    /** Shows a screen over the current one; back returns to it. */
    fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(ViewIds.fragment_container, fragment).addToBackStack(null).commit()
    }

    fun isShowingFragment(fragment: Fragment): Boolean =
        supportFragmentManager.findFragmentById(ViewIds.fragment_container) == fragment

    override fun onBackStackChanged() {
        val fragment = supportFragmentManager.findFragmentById(ViewIds.fragment_container)
        // Other screens title the bar themselves when they resume.
        val title = (fragment as? TitledFragment)?.getTitle() ?: appPreferences.name.takeIf { fragment == null || fragment is WallFragment } ?: return
        findViewById<TextView>(ViewIds.textViewTitle).text = title
    }
}
