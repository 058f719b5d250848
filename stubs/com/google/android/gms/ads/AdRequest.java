// Stand-in for the ad service's ad request and its builder. Nothing is fetched, so a request
// carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The emulator's test device id. */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
