/*
 * Hosts one fragment at a time in content_holder, under a toolbar that serves as the action bar.
 * Subclasses may override layoutId, but the new layout still needs both views.
 */
package com.drasalia.android.londris

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

/**
 * An activity with a toolbar that shows one fragment at a time in content_holder.
 */
open class BaseFragmentHolderActivity : AppCompatActivity() {

    val mainApplication: MainApplication
        get() = application as MainApplication

    protected open val layoutId: Int
        get() = R.layout.activity_base_fragment_holder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    fun replaceContent(fragment: Fragment) {
        // The commit is asynchronous and adds no back stack entry; callers that need the fragment
        // attached must execute pending transactions.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_holder, fragment)
            .commit()
    }

    fun setScreenTitle(text: String?) {
        supportActionBar?.title = text
    }
}
