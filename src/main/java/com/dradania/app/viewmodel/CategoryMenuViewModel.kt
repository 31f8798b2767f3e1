/*
 * Fetches every category and passes the whole list to CategoryMenuBuilder.build, whose pair result
 * is split into menu groups and the remaining categories, each published as its own state flow.
 * Each load() sets the loading flag and clears the old error before the fetch, then resets the
 * flag in a finally block, so it drops whatever the outcome.
 */
package com.dradania.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dradania.app.data.WPCategory
import com.dradania.app.services.CategoryMenuBuilder
import com.dradania.app.services.CategoryMenuGroup
import com.dradania.app.services.CategoryService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Catégories WordPress regroupées pour le menu.
 */
class CategoryMenuViewModel(
    private val categoryService: CategoryService
) : ViewModel() {

    private val _groups = MutableStateFlow<List<CategoryMenuGroup>>(emptyList())
    val groups: StateFlow<List<CategoryMenuGroup>> = _groups

    private val _others = MutableStateFlow<List<WPCategory>>(emptyList())
    val others: StateFlow<List<WPCategory>> = _others

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // If either the fetch or the build throws, neither groups nor others is assigned,
                // so both keep their previous values.
                val all = categoryService.fetchCategories()
                val menu = CategoryMenuBuilder.build(all)
                _groups.value = menu.first
                _others.value = menu.second
            } catch (e: Exception) {
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                _isLoading.value = false
            }
        }
    }
}
