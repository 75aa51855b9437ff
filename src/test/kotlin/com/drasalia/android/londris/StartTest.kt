package com.drasalia.android.londris

import com.drasalia.android.londris.fragments.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun startLoadsTranslationsThenShowsLogin() {
        val start = launch(StartActivity::class.java)
        val drawer = next(start) as BaseDrawerActivity
        assertTrue(fragment(drawer) is LoginFragment)
        println(texts(drawer))
    }
}
