package com.dradania.app.services

/** The site's address and the Home section rules. */
object AppConfig {
    /**
     * The site's root URL, always ending with "/". The System property "dradania.baseUrl" points
     * the app at another site (a local one for runs and tests); it is read on every access.
     */
    val BASE_URL: String
        get() {
            val override = System.getProperty("dradania.baseUrl")?.trim().orEmpty()
            val url = override.ifEmpty { "https://news.example/" }
            return if (url.endsWith("/")) url else "$url/"
        }

    /** Keywords are matched, accents and case ignored, against a category's name or slug. */
    data class HomeSectionConfig(
        val keywords: List<String>,
        val maxPosts: Int,
        val isFeatured: Boolean,
    )

    /** Home shows one section per config that matches a category, in this order. */
    val HOME_SECTION_CONFIGS: List<HomeSectionConfig> = listOf(
        HomeSectionConfig(listOf("À la une", "a-la-une", "featured"), 5, true),
        HomeSectionConfig(listOf("Actualité", "actualite", "news"), 6, false),
        HomeSectionConfig(listOf("Politique", "politics"), 5, false),
        HomeSectionConfig(listOf("Économie", "economie", "economy"), 5, false),
        HomeSectionConfig(listOf("International", "Monde", "world"), 5, false),
        HomeSectionConfig(listOf("Sport"), 5, false),
        HomeSectionConfig(listOf("Culture"), 5, false),
    )
}
