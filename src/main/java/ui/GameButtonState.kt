/*
 * Pairs a button's label with whether it can be clicked, compared by value.
 */
package ui

internal data class GameButtonState(val text: String, val enabled: Boolean)
