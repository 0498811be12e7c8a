/*
 * Wraps OkHttp's Request.Builder so callers set the URL, headers and a JSON POST body.
 */
package unnamed;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpRequestBuilder {
    /**
     * The URL must be set before HttpRequest builds; otherwise OkHttp's build() throws.
     */
    final Request.Builder request = new Request.Builder();

    public final void url(String url) {
        request.url(url);
    }

    public final void header(String name, String value) {
        request.header(name, value);
    }

    public final void postJson(String json) {
        request.post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
    }
}
