/**
 * Enemy stats for the enemy types 0 to 8: hit points, gold paid for a kill and score for a kill.
 */
public final class TowerStats {

    /**
     * Indexed by enemy type, so each array holds nine entries, one per type.
     */
    public static final short[] maxHealth = {20, 30, 45, 60, 80, 100, 130, 170, 220};

    public static final short[] killGold = {5, 6, 8, 10, 12, 14, 16, 18, 20};

    public static final short[] killScore = {10, 15, 20, 30, 40, 50, 60, 75, 90};
}
