// Stand-in for Google Mobile Ads' AdListener: receives the failure of a native ad load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
