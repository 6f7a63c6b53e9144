package com.lanmevan.app.ui

import okhttp3.OkHttpClient
import org.maplibre.android.module.http.HttpRequestUtil

/** MapLibre's tile HTTP client: every tile request carries the provider's User-Agent. */
internal object MapHttp {

    fun install(provider: MapProvider) {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", provider.userAgent).build())
            }
            .build()
        HttpRequestUtil.setOkHttpClient(client)
    }
}
