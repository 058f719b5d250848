// Stand-in for the ad service's listener base: c() when an ad has loaded, a() when it is closed.
package unnamed;

public abstract class nh {
    public void a() {
    }

    public void c() {
    }
}
