/*
 * A closed set of three screens, each a singleton object.
 */
package com.garletro.clone

sealed class Screen {
    object Sessions : Screen()
    object Chat : Screen()
    object Settings : Screen()
}
