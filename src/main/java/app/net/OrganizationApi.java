/*
 * Retrofit service that fetches the department list as an ArrayList of Organization with a
 * parameterless GET.
 */
package app.net;

import app.im.module.Organization;

import io.reactivex.Observable;

import java.util.ArrayList;

import retrofit2.http.GET;

public interface OrganizationApi {
    @GET("app/getdepartments")
    Observable<ArrayList<Organization>> getOrganizations();
}
