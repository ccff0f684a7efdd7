package unnamed;

/**
 * Recording speed factors of the short-video recorder, slowest first; index 2 is normal speed.
 */
public class SpeedConfig {
    public static final double[] speeds = {0.5, 0.75, 1.0, 1.5, 2.0};
}
