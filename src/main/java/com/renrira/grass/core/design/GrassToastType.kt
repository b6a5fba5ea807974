/*
 * Toast kinds. When several flags are set, pop picks Error, then Warning, then Success.
 */
package com.renrira.grass.core.design

enum class GrassToastType {
    Normal,
    Success,
    Warning,
    Error,
}
