/*
 * Pairs an optional value with a status code; each factory sets data only for success or loading,
 * and the error code only for error.
 */
package com.jallaza.util

data class Result<T>(val status: Int, val data: T?, val errorMessage: Int?) {

    companion object {

        const val STATUS_LOADING = 0
        const val STATUS_SUCCESS = 1
        const val STATUS_ERROR = -1

        fun <T> success(data: T): Result<T> {
            return Result<T>(STATUS_SUCCESS, data, null)
        }

        fun <T> error(error: Int?): Result<T> {
            return Result<T>(STATUS_ERROR, null, error)
        }

        /**
         * Data is optional here and defaults to null.
         */
        fun <T> loading(data: T? = null): Result<T> {
            return Result<T>(STATUS_LOADING, data, null)
        }
    }
}
