/*
 * Registers an OkHttp-backed loader with Glide, so images fetched by URL go through an
 * OkHttpClient built with an explicit TLS socket factory and trust manager. registerComponents
 * builds that client and swaps it in for Glide's default URL-to-stream loader.
 */
package com.alsarex.kontakt.utils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import java.io.InputStream
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class MyGlideModule : AppGlideModule() {
    
    private fun createTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory offers no X509TrustManager.
        // OkHttp's sslSocketFactory overload needs this same manager passed alongside the socket
        // factory.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private fun createHttpClient(): OkHttpClient {
        val trustManager = createTrustManager()

        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        val sslSocketFactory = sslContext.socketFactory

        return OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .build()
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = createHttpClient()
        // replace rather than append, so this loader handles every GlideUrl to InputStream load
        // instead of Glide's default one.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(client)
        )
    }

}
