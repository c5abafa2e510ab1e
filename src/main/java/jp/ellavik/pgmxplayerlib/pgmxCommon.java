package jp.ellavik.pgmxplayerlib;

/**
 * Global const variants for get elapsed time of PGMX.
 *
 */
public class pgmxCommon {
    /**
     * Scale of PGMX at microsecond.
     * <br>
     * One second is 1000000 in elapsed time values.
     */
    public static final int TIME_SCALE = 1000 * 1000;
}
