package ktor

import de.jensklingenberg.ktorfit.Ktorfit

/**
 * Keep the trailing slash, because endpoint paths are appended by plain string concatenation.
 */
val ktorfit: Ktorfit = Ktorfit.Builder()
    .baseUrl("https://launcher-api.example/api/")
    .build()

val securaApi: SecuraApi = ktorfit.createSecuraApi()
