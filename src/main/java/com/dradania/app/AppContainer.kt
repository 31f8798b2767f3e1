/*
 * Wires the app's network services, repository and stores into one object graph that activities
 * read. Kotlin runs these property initializers top to bottom, so each value may only use
 * properties declared above it. apiClient feeds the three services, postService feeds the
 * repository and the offline downloader, and settingsStore plus the private registration service
 * feed pushManager.
 */
package com.dradania.app

import android.content.Context
import com.dradania.app.network.ApiClient
import com.dradania.app.services.CategoryService
import com.dradania.app.services.CommentService
import com.dradania.app.services.OfflineDownloadService
import com.dradania.app.services.PostRepository
import com.dradania.app.services.PostService
import com.dradania.app.services.PushRegistrationService
import com.dradania.app.store.AppLaunchCoordinator
import com.dradania.app.store.AuthStore
import com.dradania.app.store.FavoritesStore
import com.dradania.app.store.NetworkMonitor
import com.dradania.app.store.PushManager
import com.dradania.app.store.SettingsStore

/**
 * Built once per process in DradaniaApplication.onCreate, so context is the Application context.
 * Every dependency below is created eagerly.
 */
class AppContainer(
    context: Context
) {
    /**
     * Must stay first, because the three services below read apiService from it while they are
     * constructed.
     */
    private val apiClient = ApiClient(context)

    val postService: PostService = PostService(apiClient.apiService)
    val categoryService: CategoryService = CategoryService(apiClient.apiService)
    val commentService: CommentService = CommentService(apiClient.apiService)
    /**
     * Declared after postService, which must already be set when this runs.
     */
    val postRepository: PostRepository = PostRepository(postService)
    val offlineDownloadService: OfflineDownloadService = OfflineDownloadService(context, postService, categoryService)
    val favoritesStore: FavoritesStore = FavoritesStore(context)
    val authStore: AuthStore = AuthStore(context)
    val settingsStore: SettingsStore = SettingsStore(context)
    val networkMonitor: NetworkMonitor = NetworkMonitor(context)
    val widgetUpdater: WidgetUpdater = WidgetUpdater(context)
    val launchCoordinator: AppLaunchCoordinator = AppLaunchCoordinator()
    /**
     * Private and declared before pushManager, its only user here.
     */
    private val pushRegistrationService = PushRegistrationService(context)
    val pushManager: PushManager = PushManager(
        context = context,
        registrationService = pushRegistrationService,
        settingsStore = settingsStore
    )
}
