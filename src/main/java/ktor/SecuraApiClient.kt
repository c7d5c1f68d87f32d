/*
 * Holds the shared Ktorfit, based on property apiURL, and its SecuraApi.
 */
package ktor

import de.jensklingenberg.ktorfit.Ktorfit
import props.getProperties

val ktorfit: Ktorfit = Ktorfit.Builder()
    .baseUrl(getProperties("apiURL"))
    .build()

val securaApi: SecuraApi = ktorfit.createSecuraApi()
