// Stand-in for Google Mobile Ads' LoadAdError: the error every ad load ends with off-device.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
