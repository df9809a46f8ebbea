import javax.microedition.lcdui.Image;

/**
 * Decoded animation data kept between screens; GameMenuScreens.releaseEffects drops it.
 */
public final class Effects {

    /**
     * Static, so decoded frames stay loaded across screen changes until released.
     */
    public static byte[][][] cachedFrames;

    public static Image[] cachedImages;

    public static byte[][] cachedData;
}
