package unnamed;

/**
 * Set timeout before passing this to RetryPolicy, which copies it once.
 */
public class RetryPolicyBuilder {
    /** The whole call's timeout in milliseconds. */
    public long timeout;
}
