/*
 * Builds and caches the TLS setup used for pinned HTTPS connections, and applies its socket
 * factory to HTTPS connections. The certificate pin set is loaded once per process and kept in the
 * companion object. It merges a raw resource with pins from PushSslPinningConfig. TlsConfiguration
 * objects are shared through a map keyed by the identities of the context, crash reporter and
 * logger. Each configurator looks up its configuration lazily on the first access to trustManager
 * or sslSocketFactory.
 */
package com.vk.push.core.network.http.ssl

import android.content.Context
import android.content.res.Resources
import com.vk.push.common.Logger
import com.vk.push.common.PushSslPinningConfig
import com.vk.push.core.R
import com.vk.push.core.data.repository.CrashReporterRepository
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

internal class SSLConfigurator(
    private val context: Context,
    private val crashReporter: CrashReporterRepository,
    logger: Logger,
) {

    /**
     * The caller's logger is kept unwrapped because the cache key compares it by reference, so it
     * must be the same instance every time.
     */
    private val sourceLogger = logger

    private val logger = logger.createLogger("SSLConfigurator")

    val trustManager: X509TrustManager
        get() = tlsConfiguration.trustManager

    val sslSocketFactory: SSLSocketFactory
        get() = tlsConfiguration.sslSocketFactory

    @Throws(IOException::class)
    fun configureSSL(connection: HttpURLConnection) {
        // Plain HTTP connections are left unchanged and are only logged.
        if (connection is HttpsURLConnection) {
            try {
                // The first access builds the context, and SSLContext.init can throw
                // KeyManagementException, which is wrapped as IOException. Failures from
                // createSSLContext already arrive as IOException and pass through.
                connection.sslSocketFactory = sslSocketFactory
            } catch (e: KeyManagementException) {
                logger.error("Failed to initialize SSL context", e)
                throw IOException("Failed to configure SSL", e)
            }
        } else {
            logger.debug("Skipping SSL configuration for non-HTTPS connection")
        }
    }

    private val tlsConfiguration: TlsConfiguration by lazy {
        val cacheKey = TlsConfigurationCacheKey(
            context = context.applicationContext,
            crashReporter = crashReporter,
            logger = sourceLogger
        )
        // The lock stops two threads with equal keys from each building a configuration, because
        // the getOrPut extension is not atomic on its own.
        synchronized(tlsConfigurations) {
            tlsConfigurations.getOrPut(cacheKey) {
                TlsConfiguration(getCertificatePins(), crashReporter, sourceLogger)
            }
        }
    }

    private fun getCertificatePins(): Set<String> {
        // This is a double check: a lock-free read first, then a second read under the companion
        // lock, so the resource is read only once. Every cache key shares these pins.
        return certificatePins ?: synchronized(SSLConfigurator) {
            certificatePins ?: run {
                val bundledPins = readBundledCertificatePins()
                val additionalPins = PushSslPinningConfig.getAdditionalPins()
                (bundledPins + additionalPins)
                    .toSet()
                    .also { logger.debug("Loaded ${it.size} certificate pins") }
                    .also { certificatePins = it }
            }
        }
    }

    private fun readBundledCertificatePins(): Set<String> {
        val pins = mutableSetOf<String>()
        return try {
            // Each line of the raw resource is added as one pin exactly as read. Repeated lines
            // collapse into one entry in the set.
            context.resources.openRawResource(R.raw.vkcm_cacerts_pins).use { inputStream ->
                InputStreamReader(BufferedInputStream(inputStream), Charsets.UTF_8)
                    .readLines()
                    .forEach { pins.add(it) }
            }
            pins
        } catch (e: Resources.NotFoundException) {
            logger.error("Certificate pins not found in resources", e)
            throw IOException("Certificate pins not found in resources", e)
        } catch (e: IOException) {
            logger.error("Failed to read certificate pins file", e)
            throw IOException("Failed to load certificate pins from resources", e)
        }
    }

    class TlsConfiguration(
        certificatePins: Set<String>,
        crashReporter: CrashReporterRepository,
        logger: Logger
    ) {
        val trustManager: X509TrustManager = TrustManager(certificatePins, crashReporter, logger)

        val sslSocketFactory: SSLSocketFactory by lazy {
            createSSLContext(logger)
                .also { it.init(emptyArray(), arrayOf(trustManager), SecureRandom()) }
                .socketFactory
        }
    }

    private class TlsConfigurationCacheKey(
        private val context: Context,
        private val crashReporter: CrashReporterRepository,
        private val logger: Logger
    ) {

        /**
         * Keys match only when all three references are the same objects, not merely equal ones.
         */
        override fun equals(other: Any?): Boolean {
            return other is TlsConfigurationCacheKey &&
                    context === other.context &&
                    crashReporter === other.crashReporter &&
                    logger === other.logger
        }

        /**
         * The hash uses identity hashes so it stays consistent with the reference equality above.
         */
        override fun hashCode(): Int {
            var result = System.identityHashCode(context)
            result = 31 * result + System.identityHashCode(crashReporter)
            result = 31 * result + System.identityHashCode(logger)
            return result
        }
    }

    companion object {
        @Deprecated("Use certificate pins data from [TlsConfiguration] instead")
        private var certificatePins: Set<String>? = null

        @Deprecated("Use [TlsConfiguration] instead")
        private val tlsConfigurations = ConcurrentHashMap<TlsConfigurationCacheKey, TlsConfiguration>()

        /**
         * TLSv1.3 is tried first, then generic TLS. If neither is available, the error is logged
         * and an IOException is thrown.
         */
        fun createSSLContext(logger: Logger): SSLContext {
            return try {
                SSLContext.getInstance("TLSv1.3")
            } catch (e: NoSuchAlgorithmException) {
                try {
                    SSLContext.getInstance("TLS")
                } catch (e: NoSuchAlgorithmException) {
                    logger.error("TLS algorithm not available", e)
                    throw IOException("Failed to create SSL context", e)
                }
            }
        }
    }
}
