/*
 * Three dark-mode settings: automatic, forced light, or forced dark.
 */
package com.quaterix.clash.util

enum class DarkMode {
    Auto, ForceLight, ForceDark
}
