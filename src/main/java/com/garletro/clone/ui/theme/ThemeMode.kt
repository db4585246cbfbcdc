/*
 * Names the three theme modes as stored strings and maps each to a Chinese label, a description
 * and a dark flag. Any unrecognised string falls into the SYSTEM branch of every mapping.
 */
package com.garletro.clone.ui.theme

object ThemeMode {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    val ALL = listOf(SYSTEM, LIGHT, DARK)

    fun label(mode: String): String = when (mode) {
        LIGHT -> "浅色"
        DARK -> "深色"
        else -> "跟随系统"
    }

    fun description(mode: String): String = when (mode) {
        LIGHT -> "始终使用浅色界面"
        DARK -> "始终使用深色界面"
        else -> "跟随手机系统的深色模式设置"
    }

    /**
     * Example: isDark("unknown", true) reaches else and returns true.
     */
    fun isDark(mode: String, systemDark: Boolean): Boolean = when (mode) {
        LIGHT -> false
        DARK -> true
        else -> systemDark
    }
}
