/*
 * Declares QuimeraBoard's two POST calls, each sending the sdk version, api token and game
 * operation as headers. They return a Response, so a non-2xx status doesn't throw and the caller
 * reads the code and error body itself.
 */
package com.milavia.quimera.backend

import com.milavia.quimera.backend.models.MilaviaResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * QuimeraBoard's calls, for Retrofit.
 */
internal interface InterfaceAPIService {

    /**
     * encoded = true keeps the "/" in a path such as "init/config" as it is, rather than escaping
     * it.
     */
    @POST("{path}")
    suspend fun config(
        @Header("sdk-version") sdkVersion: String,
        @Header("api-token") apiToken: String,
        @Header("game-operation") gameOperation: String,
        @Path("path", encoded = true) path: String
    ): Response<MilaviaResponse>

    @POST("{path}")
    suspend fun call(
        @Header("sdk-version") sdkVersion: String,
        @Header("api-token") apiToken: String,
        @Header("game-operation") gameOperation: String,
        @Path("path", encoded = true) path: String,
        @Body body: Map<String, String?>
    ): Response<MilaviaResponse>
}
