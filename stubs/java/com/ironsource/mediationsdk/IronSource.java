/*
 * Stand-in for the IronSource ad SDK, which is not rebuilt here: it shows no ad. Loading makes a blank
 * interstitial ready; showing it closes it at once through the listener, after which none is ready.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public interface InterstitialListener {
        void onInterstitialAdClosed();
    }

    private static InterstitialListener listener;
    private static boolean ready;

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static boolean isInterstitialReady() {
        return ready;
    }

    public static void loadInterstitial() {
        ready = true;
    }

    public static void showInterstitial() {
        if (!ready) return;
        ready = false;
        if (listener != null) listener.onInterstitialAdClosed();
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
