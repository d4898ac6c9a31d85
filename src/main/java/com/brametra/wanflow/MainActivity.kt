/*
 * Tracks which bottom-navigation tab is shown, builds a fresh fragment for each selection and
 * keeps that tab across recreation. Selection events go through showTab, which replaces the
 * container content and records the item id in currentItemId. onSaveInstanceState stores that id,
 * and onCreate reads it back to recheck the menu. lastBackPressedTime lets a lone back press show
 * only a hint.
 */
package com.brametra.wanflow

import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.brametra.wanflow.ui.home.HomeFragment
import com.brametra.wanflow.ui.saas.SaasFragment
import com.brametra.wanflow.ui.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * 主界面
 * 底部导航切换首页、SaaS加速和设置三个页面，页面显示在 fragment_container 中
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val KEY_CURRENT_TAB = "current_tab"
        // 两次返回键的间隔（毫秒）
        private const val EXIT_INTERVAL = 2000L
    }

    /**
     * Starts on home, then is rewritten by showTab and by restored state.
     */
    private var currentItemId = R.id.navigation_home
    /**
     * 0 means no earlier press: now minus 0 is far above the interval, so the first press only
     * shows the hint.
     */
    private var lastBackPressedTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        // With !!, a layout without nav_view fails here at once rather than later.
        val navView = findViewById<BottomNavigationView>(R.id.nav_view)!!

        navView.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
        }
        // Tapping the tab already shown keeps the current page as it is.
        navView.setOnNavigationItemReselectedListener { }

        if (savedInstanceState == null) {
            showTab(R.id.navigation_home)
        } else {
            // The fragment manager restores the shown page by itself; only the tab is remembered.
            currentItemId = savedInstanceState.getInt(KEY_CURRENT_TAB, R.id.navigation_home)
        }
        // Checks the menu item to match currentItemId; an id missing from the menu is skipped by
        // the safe call.
        navView.menu.findItem(currentItemId)?.isChecked = true
    }

    /**
     * Replaces the page in fragment_container. Returns false for an unknown item so the bottom
     * navigation does not mark it as selected.
     */
    private fun showTab(itemId: Int): Boolean {
        val fragment: Fragment = when (itemId) {
            R.id.navigation_home -> HomeFragment()
            R.id.navigation_saas -> SaasFragment()
            R.id.navigation_settings -> SettingsFragment()
            else -> return false
        }
        // The item id as a string becomes the fragment tag; commit is asynchronous, so the new
        // fragment is not attached yet when this returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, itemId.toString())
            .commit()
        // Set only after the replace is queued, so an unknown id returns earlier and never changes
        // the remembered tab.
        currentItemId = itemId
        Log.d(TAG, "切换页面: ${fragment.javaClass.simpleName}")
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_TAB, currentItemId)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 两次返回键退出应用
        val now = System.currentTimeMillis()
        // For example, presses at 10000 and 11500 ms differ by 1500, under 2000, so the second one
        // closes; a press at 12500 after 10000 differs by 2500 and shows the hint again.
        if (now - lastBackPressedTime < EXIT_INTERVAL) {
            super.onBackPressed()
        } else {
            lastBackPressedTime = now
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
        }
    }
}
