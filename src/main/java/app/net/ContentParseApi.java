/*
 * Retrofit service that asks the server to parse a content URL, sent as the content_url query
 * parameter, into an ArticleParseResult.
 */
package app.net;

import app.im.module.ArticleParseResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ContentParseApi {
    @GET("app/parse_content_url")
    Observable<ArticleParseResult> getParseResult(@Query("content_url") String contentUrl);
}
