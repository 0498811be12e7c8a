package unnamed;

public final class ImageLimits {
    private ImageLimits() {
    }

    /** 0 when the longer side over the shorter, in whole numbers, is at most maxRatio; else 1. */
    public static int checkAspectRatio(long maxRatio, int width, int height) {
        // Whole-number division: 400x200 and 599x200 both give 2. A zero side throws
        // ArithmeticException.
        return Math.max(width, height) / Math.min(width, height) <= maxRatio ? 0 : 1;
    }
}
