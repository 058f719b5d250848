// Stand-in for the analytics service's hit builders: a built hit is a map of its fields.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class vf {
    /** An event. */
    public static class a {
        private final Map<String, String> hit = new HashMap<>();

        public a() {
            hit.put("type", "event");
        }

        public a a(String category) { hit.put("category", category); return this; }

        public a b(String action) { hit.put("action", action); return this; }

        public a c(String label) { hit.put("label", label); return this; }

        public Map<String, String> a() { return new HashMap<>(hit); }
    }

    /** A screen view. */
    public static class c {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
