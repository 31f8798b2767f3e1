package com.dradania.app.network

import com.dradania.app.data.WPCategory
import com.dradania.app.data.WPComment
import com.dradania.app.data.WPPost
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The site's WordPress REST API (wp/v2). `_embed` brings the featured media under "_embedded".
 */
interface ApiService {
    /** A null categoryId leaves the filter out, so all categories come back. */
    @GET("posts?_embed=1")
    suspend fun getPosts(
        @Query("categories") categoryId: Int?,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
    ): List<WPPost>

    @GET("posts/{id}?_embed=1")
    suspend fun getPost(@Path("id") id: Int): WPPost

    /** 100 is the most WordPress gives in one page. */
    @GET("categories?per_page=100")
    suspend fun getCategories(): List<WPCategory>

    @GET("comments?per_page=100")
    suspend fun getComments(@Query("post") postId: Int): List<WPComment>

    /** authorization is the full header value, e.g. AuthCredentials.basicAuthHeader. */
    @FormUrlEncoded
    @POST("comments")
    suspend fun createComment(
        @Header("Authorization") authorization: String,
        @Field("post") postId: Int,
        @Field("content") content: String,
    ): WPComment
}
