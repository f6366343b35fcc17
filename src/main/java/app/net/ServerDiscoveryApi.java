/*
 * Retrofit service that GETs a caller-supplied path and emits the response body as a String.
 */
package app.net;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ServerDiscoveryApi {
    @GET("{url}")
    Observable<String> discoverServer(@Path("url") String url);
}
