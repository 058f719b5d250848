// Stand-in for the ad service's ad request and its builder. Nothing is fetched, so a request
// carries nothing.
package unnamed;

public class nj {
    /** The emulator's test device id. */
    public static final String a_3 = "emulator";

    public static class a {
        public a b(String testDevice) {
            return this;
        }

        public nj a() {
            return new nj();
        }
    }
}
