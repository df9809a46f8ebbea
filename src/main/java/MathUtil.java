/*
 * Static helpers for unsigned bytes, joining two bytes into a 16-bit value, clamping, and
 * inclusive random ranges, all drawing on one shared Random created in the static initializer.
 */
import java.util.Random;

public final class MathUtil {

    private static Random random;

    static {
        random = new Random();
    }

    /**
     * 将字节按无符号转换
     */
    public static short toUnsigned(byte b) {
        // Masking with 0xff maps byte -1 to 255 and leaves 0–127 unchanged.
        return (short) (b & 0xff);
    }

    /**
     * 将两个8位的值合并
     */
    public static int combineBytes(byte high, byte low) {
        // High 0x12 and low 0xFF give 0x12FF; masking first keeps a negative low byte from
        // spilling into the high bits.
        return (toUnsigned(high) << 8) | (toUnsigned(low));
    }

    /**
     * 值在两者的范围之间
     */
    public static int clamp(int value, int min, int max) {
        return value > max ? max
                : (value < min ? min : value);
    }

    // [lower, higher] - include higher.
    public static int randomInRange(int lower, int higher) {
        // Needs higher >= lower; for 3 and 5 the modulus is 3, so the result is 3, 4 or 5.
        return lower + Math.abs(random.nextInt()) % (higher - lower + 1);
    }

    // [min, max] - include max.
    public static int randomInclusive(int x, int y) {
        if (x == y) {
            return x;
        }
        // make sure min <= max
        if (x > y) {
            int TMP = x;
            x = y;
            y = TMP;
        }
        int result = random.nextInt();
        if (result < 0) {
            result = (-result);
        }
        result = result % (y - x + 1);
        return result + x;
    }

}
