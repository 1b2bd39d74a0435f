/*
 * Keeps one lazily created instance that MainActivity initializes with its Activity. init records
 * the Application, tracks the last resumed activity through lifecycle callbacks, starts billing
 * and loads one native and one interstitial ad. Billing callbacks write the "premium" flag into
 * AppPreferences and then broadcast BILLING_INIT or CLOSE_PREMIUM. isPremium reads that flag back,
 * so premium state persists across launches. isOnline, showAds and the billing helpers use fields
 * set in init and must not run before it.
 */
package com.gartavio.showtranslate.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Connectivity, premium state, billing and ads for the whole app. Premium is worked out from the
 * lifetime product and the two subscriptions when billing is initialized, and set by a purchase.
 */
public class AdsManager implements BillingProcessor.IBillingHandler {
    private static final String TAG = "AdsManager";
    private static final String LIFETIME = "com.gartavio.showtranslate.lifetime";
    private static final String MONTH = "com.gartavio.showtranslate.1month";
    private static final String YEAR = "com.gartavio.showtranslate.1year";
    private static final String NATIVE_AD_ID = "ca-app-pub-3940256099942544/2247696110";
    private static final String INTERSTITIAL_AD_ID = "ca-app-pub-3940256099942544/1033173712";
    /**
     * Created on first getInstance and never replaced, so its fields outlive any single activity.
     */
    private static AdsManager instance;

    /**
     * Null until the loader's callback fires; each init replaces it, and nothing here loads
     * another after it is used.
     */
    public NativeAd nativeAd;
    /**
     * Held only in memory, so it is false again in a new process; no code here reads or sets it.
     */
    public boolean premiumOfferWasClosed = false;
    private Application application;
    private BillingProcessor bp;
    private InterstitialAd interstitialAd;
    /**
     * Set by init and by every onActivityResumed and never cleared, so it keeps the last resumed
     * activity.
     */
    private Activity frontActivity;

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Sets up billing and loads the ads once per application.
     */
    public void init(Activity activity) {
        // Compares by identity. A repeat call from another activity of the same Application
        // returns at once, while a different Application object reruns everything, registering
        // another set of callbacks and a new BillingProcessor.
        if (application == activity.getApplication()) {
            return;
        }
        application = activity.getApplication();
        frontActivity = activity;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                frontActivity = activity;
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
        // No licence key is given to the processor.
        bp = new BillingProcessor(application, null, this);
        // Billing results arrive later through this object's IBillingHandler methods, starting
        // with onBillingInitialized.
        bp.initialize();

        new AdLoader.Builder(application, NATIVE_AD_ID).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                nativeAd = ad;
            }
        }).build().loadAd(new AdRequest.Builder().build());
        loadInterstitial();
    }

    private void loadInterstitial() {
        // Only success is handled; after a failed load interstitialAd stays null until init runs
        // again.
        InterstitialAd.load(application, INTERSTITIAL_AD_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }

    /**
     * Shows the loaded interstitial over the screen in front, then loads the next one.
     */
    public void showAds() {
        // Does nothing when no interstitial has loaded or no activity has resumed yet; premium is
        // not checked here.
        if (interstitialAd != null && frontActivity != null) {
            interstitialAd.show(frontActivity);
            // Cleared right after show so the same ad is never shown twice, and the next load
            // starts at once.
            interstitialAd = null;
            loadInterstitial();
        }
    }

    public boolean isOnline() {
        // Uses the Application set by init, so before init this throws a NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network, as when no network is up, means offline.
        return info != null && info.isConnected();
    }

    public boolean isPremium(Context context) {
        // False until billing initialization or a purchase has written the flag.
        return AppPreferences.getInstance(context).getBoolean("premium", false);
    }

    public BillingProcessor getBP() {
        return bp;
    }

    public void makeSubscription(Activity activity, String id) {
        bp.subscribe(activity, id);
    }

    public void makePurchase(Activity activity, String id) {
        bp.purchase(activity, id);
    }

    @Override
    public void onBillingInitialized() {
        // Recomputed on every billing initialization from what the store reports, so the flag can
        // go from true to false: with no lifetime purchase and neither subscription reported,
        // false is saved.
        boolean premium = bp.isPurchased(LIFETIME) || bp.isSubscribed(MONTH) || bp.isSubscribed(YEAR);
        AppPreferences.getInstance(application).saveData("premium", premium);
        // Sent after the flag is saved, so receivers calling isPremium see the new value.
        application.sendBroadcast(new Intent("BILLING_INIT"));
    }

    @Override
    public void onProductPurchased(@NonNull String productId, PurchaseInfo details) {
        // Any product id sets premium, and details are never read, so a null PurchaseInfo is
        // accepted.
        AppPreferences.getInstance(application).saveData("premium", true);
        application.sendBroadcast(new Intent("CLOSE_PREMIUM"));
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Errors are only logged; the saved premium flag is left as it was.
        Log.e(TAG, "Billing error " + errorCode, error);
    }
}
