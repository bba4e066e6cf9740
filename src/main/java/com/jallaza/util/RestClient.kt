/*
 * Builds one shared Retrofit Api backed by OkHttp, created lazily on the first call to get and
 * reused afterwards. Every outgoing request passes through an interceptor that reads the auth and
 * CSRF tokens from PrefsManager at request time, so token changes apply without rebuilding the
 * client. The interceptor also sets the Referer header and a no-cache directive. Requests then go
 * through a disk cache in the app cache directory and a logging interceptor set to NONE.
 */
package com.jallaza.util

import android.content.Context
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.jallaza.BuildConfig
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.io.File

class RestClient private constructor() {

    companion object {

        private const val HEADER_AUTH_TOKEN = "Authorization"
        private const val HEADER_CSFR_TOKEN = "X-CSRFToken"
        private const val HEADER_REFERER = "Referer"

        /**
         * Stays null until the first call; after that it holds the single Api instance.
         */
        private var sClient: Api? = null
        private const val SIZE_OF_CACHE = 10L * 1024 * 1024 // 10 MiB

        fun get(ctx: Context): Api {
            return setupRestClient(ctx)
        }

        private fun setupRestClient(ctx: Context): Api {
            if (sClient == null) {
                // Only the Context passed on the first call is used, for the cache directory and
                // the captured PrefsManager lookups.
                val myCache = Cache(File(ctx.cacheDir, "http"), SIZE_OF_CACHE)

                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE

                val httpClient = OkHttpClient.Builder()
                httpClient.addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val original = chain.request()

                        val authToken = PrefsManager.getInstance(ctx).authToken
                        val csfrToken = PrefsManager.getInstance(ctx).csfrToken

                        // With noCache, OkHttp must check back with the server before it uses any
                        // cached response.
                        val cacheControl = CacheControl.Builder().noCache().build()
                        return chain.proceed(
                            original.newBuilder()
                                .header(
                                    HEADER_AUTH_TOKEN,
                                    "Bearer $authToken"
                                )
                                .header(HEADER_CSFR_TOKEN, csfrToken ?: "")
                                .header(HEADER_REFERER, BuildConfig.API_URL)
                                .cacheControl(cacheControl)
                                .build()
                        )
                    }
                })
                httpClient.cache(myCache)

                httpClient.addInterceptor(logging)

                // The trailing slash is added because Retrofit rejects a baseUrl that does not end
                // in "/".
                sClient = Retrofit.Builder()
                    .baseUrl("${BuildConfig.API_URL}/")
                    .client(httpClient.build())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .build()
                    .create(Api::class.java)
            }

            // Not null here, because the branch above assigns it whenever it was null.
            return sClient!!
        }
    }
}
