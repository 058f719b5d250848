// Stand-in for the ad service's interstitial. Nothing is fetched: a load succeeds at once and
// showing it opens a dialog with a plain placeholder.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId = "";
    private AdListener listener = new AdListener() { };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request. */
    public void loadAd(AdRequest request) {
        loaded = true;
        // Called within loadAd here; the SDK calls it once loading ends.
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; it is used up. */
    public void show() {
        loaded = false;
        new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage(adUnitId)
                .setPositiveButton("Close", (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> listener.onAdClosed())
                .show();
    }
}
