/**
 * Result thresholds: the city defence left, in percent of the level's starting defence, that the
 * second and third stars need. drawVictory reads entry 1.
 */
public final class GameRules {

    /**
     * Entry 1 is 50: half the starting defence must remain.
     */
    public static final byte[] percentages = {100, 50};
}
