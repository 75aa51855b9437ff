package com.drasalia.android.londris.api;

import com.drasalia.android.londris.api.models.Language;

import java.util.List;

import io.reactivex.Observable;

/**
 * The texts of the app in the chosen language. Kotlin callers use translations["key"] and
 * translations.language.
 */
public interface Translations {

    /** The text for key in the current language, or the key itself when there is none. */
    String get(String key);

    Language getLanguage();

    void setLanguage(Language language);

    List<Language> getAvailableLanguages();

    /** Fetches the languages and texts from the server; emits once they are stored. */
    Observable<?> update();
}
