package com.dradania.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dradania.app.data.HomeSection
import com.dradania.app.data.WPCategory
import com.dradania.app.services.CategoryService
import com.dradania.app.services.HomeCategoryMatcher
import com.dradania.app.services.PostRepository
import com.dradania.app.services.PostService

import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [ViewModel] de l’écran d’accueil : catégories WordPress et sections articles.
 */
class HomeViewModel(
    private val categoryService: CategoryService,
    private val postService: PostService,
    private val postRepository: PostRepository,
) : ViewModel() {

    private val _categories = MutableStateFlow<List<WPCategory>>(emptyList())
    val categories: StateFlow<List<WPCategory>> = _categories

    private val _featuredSection = MutableStateFlow<HomeSection?>(null)
    val featuredSection: StateFlow<HomeSection?> = _featuredSection

    private val _sections = MutableStateFlow<List<HomeSection>>(emptyList())
    val sections: StateFlow<List<HomeSection>> = _sections

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    // Counts loads: Home starts one with the default settings before the saved ones arrive, and
    // only the latest load may show its result.
    private var loadGeneration = 0

    fun load(useCustom: Boolean, orderedIds: List<Int>) {
        val generation = ++loadGeneration
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val cats = categoryService.fetchCategories()
                _categories.value = cats

                val ordered = selectHomeCategories(cats, useCustom, orderedIds)

                // Chargement parallèle des sections, attendues dans l'ordre
                val results = ordered.mapIndexed { index, cat ->
                    viewModelScope.async {
                        val config = HomeCategoryMatcher.configFor(cat)
                        val posts = postService.fetchPosts(cat.id, perPage = config.maxPosts)
                        postRepository.cachePosts(posts)
                        HomeSection(cat, posts, config.isFeatured, index)
                    }
                }.map { it.await() }

                // Order holds each category's index in the selection, so sections keep the chosen
                // order.
                val all = results.sortedBy { it.order }
                if (generation != loadGeneration) return@launch

                // Only the first featured section becomes the featured one; any later featured
                // section is also left out of the list.
                val featured = all.firstOrNull { it.isFeatured }
                _featuredSection.value = featured

                _sections.value = all.filter { !it.isFeatured }
            } catch (e: Exception) {
                // A failure in any category aborts the whole load; sections and featured keep
                // their previous values, while categories may already be updated.
                _errorMessage.value = e.localizedMessage ?: "Erreur"
            } finally {
                // Runs on error too, so loading never stays on; an older load leaves it to the latest.
                if (generation == loadGeneration) _isLoading.value = false
            }
        }
    }

    private fun selectHomeCategories(
        all: List<WPCategory>,
        useCustomCategories: Boolean,
        selectedIds: List<Int>
    ): List<WPCategory> {
        // Ordre personnalisé si des IDs connus sont fournis, sinon ordre par défaut de [HomeCategoryMatcher].
        val defaultList = HomeCategoryMatcher.defaultOrder(all)

        if (!useCustomCategories || selectedIds.isEmpty()) return defaultList

        val byId = all.associateBy { it.id }
        // Unknown IDs are dropped silently; duplicate IDs are kept and give duplicate sections.
        val list = selectedIds.mapNotNull { byId[it] }
        // If none of the IDs match, fall back to the default order rather than showing nothing.
        return list.ifEmpty { defaultList }
    }
}
