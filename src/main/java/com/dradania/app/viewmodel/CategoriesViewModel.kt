/*
 * Loads the category list on each load() call inside the view model's coroutine scope and exposes
 * it, a loading flag and an error text as read-only state flows for the UI to collect. Each call
 * clears the previous error first, and a failed fetch leaves the last loaded list in place.
 */
package com.dradania.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dradania.app.data.WPCategory
import com.dradania.app.services.CategoryService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CategoriesViewModel(
    private val categoryService: CategoryService
) : ViewModel() {

    private val _categories = MutableStateFlow<List<WPCategory>>(emptyList())
    val categories: StateFlow<List<WPCategory>> = _categories

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                _categories.value = categoryService.fetchCategories()
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                // Runs after success and failure alike, so the loading flag drops whenever a fetch
                // ends.
                _isLoading.value = false
            }
        }
    }
}
