// Stand-in for the ad service's ad request and its builder.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class nj {
    /** The emulator's test device id. */
    public static final String a_3 = "emulator";

    public final List<String> testDevices;

    nj(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class a {
        private final List<String> testDevices = new ArrayList<>();

        public a b(String testDevice) {
            testDevices.add(testDevice);
            return this;
        }

        public nj a() {
            return new nj(new ArrayList<>(testDevices));
        }
    }
}
