package game;

/**
 * Option values.
 */
public final class Options {

    /**
     * Option values sent to setVolumeLevel.
     */
    public static int VOLUME_OFF = 0;

    public static int VOLUME_DEFAULT = 2;

    public static int VOLUME_MAX = 4;

}
