package unnamed;

/**
 * Marks a scene switch; flush runs once the next scene is set up and frees what the old scene let
 * go.
 */
public final class Tracker {
    /**
     * This only asks the VM to collect; it may do so later or not at all.
     */
    public static void flush() {
        System.gc();
    }
}
