import java.util.Random;

public final class MathUtil {

    private static Random random;

    static {
        random = new Random();
        int[] sin4096 = {0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};
    }

    /**
     * 将字节按无符号转换
     */
    public static short toUnsigned(byte b) {
        // Masks the sign extension: (byte)-1 becomes 255.
        return (short) (b & 0xff);
    }

    /**
     * 将两个8位的值合并
     */
    public static int combineBytes(byte v1, byte v2) {
        // High byte first: 0x12, 0x34 gives 0x1234.
        return (toUnsigned(v1) << 8) | (toUnsigned(v2));
    }

    /**
     * 值在两者的范围之间
     */
    public static int clamp(int value, int min, int max) {
        // Assumes min <= max; otherwise values above max return max.
        return value > max ? max
                : (value < min ? min : value);
    }

    // [lower, higher] - include higher.
    public static int randomInRange(int lower, int higher) {
        // Needs higher >= lower; the result includes both ends.
        return lower + Math.abs(random.nextInt()) % (higher - lower + 1);
    }

    // [min, max] - include max.
    public static int randomInclusive(int x, int y) {
        // Arguments may come in either order; they are swapped so x <= y.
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
        // Range size counts both ends: 3 to 5 gives 3.
        int diff = (y - x + 1);
        result = result % diff;
        return result + x;
    }

}
