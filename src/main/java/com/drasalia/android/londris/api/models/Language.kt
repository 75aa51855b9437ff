package com.drasalia.android.londris.api.models

import com.drasalia.android.londris.R

data class Language(val code: String?, val name: String?) {

    /**
     * The drawable shown beside the name in the language spinner: one plain placeholder for every
     * language, the name tells them apart.
     */
    fun flag(): Int = R.drawable.ic_circle_blank
}
