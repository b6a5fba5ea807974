/*
 * Defines the three outcomes a version check can lead to.
 */
package com.renrira.grass.feature.user

internal enum class AppUpdateAction { None, Recommend, Force }
