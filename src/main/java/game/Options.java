package game;

/**
 * Option values.
 */
public final class Options {

    /**
     * Option values sent to setSoundMode.
     */
    public static int OPTION_FIRST = 0;

    public static int OPTION_SECOND = 2;

    public static int OPTION_THIRD = 4;

}
