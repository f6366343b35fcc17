/*
 * Retrofit service that fetches the member list for a call, identified by the callId query
 * parameter.
 */
package app.net;

import app.smack.MucMembersResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MucMembersApi {
    @GET("app/get_openmcu_members")
    Observable<MucMembersResult> getMUCMembers(@Query("callId") String callId);
}
