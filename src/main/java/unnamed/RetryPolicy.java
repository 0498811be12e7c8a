/*
 * Holds the whole-call timeout in milliseconds, copied from a RetryPolicyBuilder, for RequestTask.
 */
package unnamed;

public class RetryPolicy {
    public final long timeout;

    public RetryPolicy(RetryPolicyBuilder builder) {
        timeout = builder.timeout;
    }
}
