/**
 * Enemy stats for the enemy types 0 to 8: hit points (baseX), gold paid for a kill (baseY) and
 * score for a kill (baseLevel).
 */
public final class TowerStats {

    public static final short[] baseX = {20, 30, 45, 60, 80, 100, 130, 170, 220};

    public static final short[] baseY = {5, 6, 8, 10, 12, 14, 16, 18, 20};

    public static final short[] baseLevel = {10, 15, 20, 30, 40, 50, 60, 75, 90};
}
