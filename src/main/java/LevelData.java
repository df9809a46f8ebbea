/**
 * Tower stats, one row per tower type and level: type * 3 + level, with the types FixedTurret,
 * RotatingTurret, CannonTower, SplashTower, IceTower and PoisonTower and three levels each.
 * Ranges are in pixels; Effect scales them by 4096.
 */
public final class LevelData {

    // damage per hit
    public static final short[] damages = {
        4, 7, 11,
        6, 10, 15,
        8, 13, 20,
        5, 8, 12,
        3, 5, 8,
        6, 9, 14
    };

    public static final short[] maxRanges = {
        48, 56, 64,
        80, 96, 112,
        64, 80, 96,
        64, 64, 64,
        96, 112, 128,
        96, 96, 96
    };

    /**
     * Non-zero only for the CannonTower and IceTower rows.
     */
    public static final short[] minRanges = {
        0, 0, 0,
        0, 0, 0,
        16, 16, 16,
        0, 0, 0,
        16, 16, 16,
        0, 0, 0
    };

    // gold to build, then to raise to each next level
    public static final short[] costs = {
        50, 40, 60,
        70, 50, 70,
        90, 60, 80,
        80, 60, 80,
        100, 70, 90,
        120, 80, 100
    };
}
