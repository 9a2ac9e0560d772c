/*
 * Lists the three split group choices: All, Mine and Custom.
 */
package com.aa.splitbill.ui.screen

internal enum class SplitGroupOption {
    All,
    Mine,
    Custom
}
