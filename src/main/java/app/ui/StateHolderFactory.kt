/*
 * Creates a fresh ScreenState on every call, so callers never share an instance.
 */
package app.ui

internal val StateHolderFactory: () ->
ScreenState =  { ScreenState() }
