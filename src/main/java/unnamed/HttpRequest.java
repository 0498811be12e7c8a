/*
 * Turns an HttpRequestBuilder's OkHttp builder into the finished Request that RequestTask sends.
 */
package unnamed;

import okhttp3.Request;

public class HttpRequest {
    final Request request;

    public HttpRequest(HttpRequestBuilder builder) {
        request = builder.request.build();
    }
}
