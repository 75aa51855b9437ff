/*
 * Creates the app-wide preferences, translations and web service once per process and exposes them
 * through getters and a static instance. The three flags are in-memory state shared between
 * screens, so they are false again whenever the process restarts.
 */
package com.drasalia.android.londris;

import android.app.Application;

import com.drasalia.android.londris.api.Translations;
import com.drasalia.android.londris.api.TranslationsImpl;
import com.drasalia.android.londris.util.SessionPreferences;
import com.drasalia.android.londris.util.UserPreferences;
import com.drasalia.android.londris.webservice.WebService;

/**
 * Holds the app-wide objects. Java, so Kotlin callers can use both the field and the getter forms.
 */
public class MainApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    public static MainApplication instance;

    private SessionPreferences sessionPreferences;
    private UserPreferences userPreferences;
    private Translations translations;
    private WebService webService;

    /**
     * walletEnabled drives the toolbar balance in BaseDrawerActivity, and OrderActivity sets
     * cartOrder.
     */
    private boolean walletEnabled;
    private boolean walletTopUp;
    private boolean cartOrder;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the services are built, so anything they reach through getInstance()
        // finds this object.
        instance = this;
        sessionPreferences = new SessionPreferences(this);
        userPreferences = new UserPreferences(this);
        translations = new TranslationsImpl();
        webService = new WebService(this);
    }

    public WebService getWebService() {
        return webService;
    }

    public SessionPreferences getSessionPreferences() {
        return sessionPreferences;
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public Translations getTranslations() {
        return translations;
    }

    /**
     * Kotlin reads this getter as the property walletEnabled, as BaseDrawerActivity does.
     */
    public boolean getWalletEnabled() {
        return walletEnabled;
    }

    public void setWalletEnabled(boolean walletEnabled) {
        this.walletEnabled = walletEnabled;
    }

    public boolean isWalletTopUp() {
        return walletTopUp;
    }

    public void setWalletTopUp(boolean walletTopUp) {
        this.walletTopUp = walletTopUp;
    }

    public boolean isCartOrder() {
        return cartOrder;
    }

    public void setCartOrder(boolean cartOrder) {
        this.cartOrder = cartOrder;
    }
}
