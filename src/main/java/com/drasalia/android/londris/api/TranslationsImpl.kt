package com.drasalia.android.londris.api

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.VolleyError
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.api.models.Language
import com.drasalia.android.londris.extensions.indices
import com.drasalia.android.londris.listeners.ResponseListener
import io.reactivex.Observable
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The languages and texts fetched by update() are kept in the companion, so every instance reads
 * the same ones. The chosen language code is stored in the "translations" preferences file.
 */
class TranslationsImpl : Translations {

    companion object {
        private const val PREFERENCES_FILE_NAME = "translations"
        private const val KEY_LANGUAGE = "language"

        @Volatile
        private var languages: List<Language> = emptyList()

        /** Language code to (key to text). */
        @Volatile
        private var texts: Map<String, Map<String, String>> = emptyMap()
    }

    private val preferences: SharedPreferences
        get() = MainApplication.getInstance().getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

    override fun get(key: String?): String {
        if (key == null) return ""
        return texts[language?.code ?: ""]?.get(key) ?: key
    }

    /**
     * The stored language when it is on offer, else the device's language, else the first one.
     */
    override fun getLanguage(): Language? {
        val stored = preferences.getString(KEY_LANGUAGE, null)
        return languages.firstOrNull { it.code == stored }
            ?: languages.firstOrNull { it.code == Locale.getDefault().language }
            ?: languages.firstOrNull()
    }

    override fun setLanguage(language: Language?) {
        preferences.edit().putString(KEY_LANGUAGE, language?.code).apply()
    }

    override fun getAvailableLanguages(): List<Language> = languages

    /**
     * Emits true and completes once the server's languages and texts are stored; a failed request
     * or an unreadable answer ends in an error.
     */
    override fun update(): Observable<Boolean> = Observable.create { emitter ->
        MainApplication.getInstance().webService.getTranslations(object : ResponseListener<String> {
            override fun onResponse(response: String) {
                try {
                    store(JSONObject(response))
                } catch (e: JSONException) {
                    emitter.tryOnError(e)
                    return
                }
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onErrorResponse(error: VolleyError?) {
                emitter.tryOnError(error ?: VolleyError("No translations"))
            }
        })
    }

    /**
     * Reads {"languages": [{"code", "name"}], "translations": {code: {key: text}}}.
     */
    private fun store(json: JSONObject) {
        val languagesJson = json.getJSONArray("languages")
        val textsJson = json.getJSONObject("translations")
        val newLanguages = languagesJson.indices.map {
            val languageJson = languagesJson.getJSONObject(it)
            Language(languageJson.getString("code"), languageJson.getString("name"))
        }
        texts = newLanguages.associate { language ->
            val languageTexts = textsJson.optJSONObject(language.code ?: "") ?: JSONObject()
            (language.code ?: "") to languageTexts.keys().asSequence().associateWith { languageTexts.getString(it) }
        }
        languages = newLanguages
    }
}
