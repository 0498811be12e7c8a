/*
 * Derives a client from one shared OkHttpClient with the policy's whole-call timeout and prepares
 * a single Call, which enqueue starts and cancel aborts.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

/** One HTTP call under a policy's timeout. */
public class RequestTask {
    /**
     * Clients made with newBuilder share this client's connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Call call;

    public RequestTask(RetryPolicy policy, HttpRequest request) {
        // Timeout is in milliseconds; 0 means no limit.
        OkHttpClient client = CLIENT.newBuilder().callTimeout(policy.timeout, TimeUnit.MILLISECONDS).build();
        call = client.newCall(request.request);
    }

    /**
     * An OkHttp Call can be enqueued only once; a second enqueue throws.
     */
    public final void enqueue(Callback callback) {
        call.enqueue(callback);
    }

    /**
     * A cancelled call reports an IOException to the callback's onFailure.
     */
    public final void cancel() {
        call.cancel();
    }
}
