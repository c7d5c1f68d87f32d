package de.jensklingenberg.ktorfit.internal

import de.jensklingenberg.ktorfit.Ktorfit

/**
 * Each implementation returns instances of one type T, given a Ktorfit.
 */
interface ClassProvider<T> {
    fun create(_ktorfit: Ktorfit): T
}
