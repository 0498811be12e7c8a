package unnamed;

/** Time spans in milliseconds. */
public final class TimeSpans {
    private TimeSpans() {
    }

    public static long seconds(long seconds) {
        // Long math: 30 gives 30000, without int overflow for large values.
        return seconds * 1000L;
    }
}
