package app.ids;

/**
 * Holds resource IDs used by the app.
 */
public abstract class ResourceIds {
    /**
     * Compile-time constants: callers inline these numbers, so changing one means recompiling
     * those callers.
     */
    public static final int themeRes = 2130968623;
    public static final int colorRes = 2130969264;
    public static final int dimenRes = 2130969530;
}
