/*
 * Carries version-check data: latest version and build, minimum supported build, update link and
 * release notes.
 */
package com.renrira.grass.data.common

data class AppVersionInfo(
    val force: Int,
    val action: String,
    val latestVersion: String,
    val latestBuild: Long,
    val minimumSupportedBuild: Long,
    val updateUrl: String,
    val releaseNotes: String,
    val policyRevision: String
)
