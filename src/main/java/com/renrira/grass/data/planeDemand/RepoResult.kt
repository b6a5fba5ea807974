package com.renrira.grass.data.planeDemand

/**
 * Error is typed Nothing, so one Error fits any RepoResult<T>.
 */
sealed interface RepoResult<out T> {
    data class Success<T>(val data: T) : RepoResult<T>
    data class Error(val message: String) : RepoResult<Nothing>
}
