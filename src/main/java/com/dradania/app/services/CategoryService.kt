package com.dradania.app.services

import com.dradania.app.data.WPCategory
import com.dradania.app.network.ApiService

class CategoryService(private val apiService: ApiService) {

    /** The site's categories, at most 100 (one page). */
    suspend fun fetchCategories(): List<WPCategory> {
        return apiService.getCategories()
    }
}
