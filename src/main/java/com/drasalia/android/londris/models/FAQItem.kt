/*
 * Immutable FAQ entry that pairs a question with its answer under an id.
 */
package com.drasalia.android.londris.models

data class FAQItem(val id: Long, val question: String, val answer: String)
