package ktor

import de.jensklingenberg.ktorfit.Ktorfit

/**
 * Returns a new instance per call, and nothing is cached here.
 */
fun Ktorfit.createSecuraApi(): SecuraApi = _SecuraApiImpl(this)
