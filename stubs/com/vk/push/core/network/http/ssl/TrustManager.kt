// Stand-in for the push SDK's pinning trust manager (absent from this repo): a server chain must
// pass the platform's trust manager and hold a certificate whose pin (base64 SHA-256 of its
// SubjectPublicKeyInfo) is among the pins; a pin mismatch is also sent to the crash reporter.
package com.vk.push.core.network.http.ssl

import android.util.Base64
import com.vk.push.common.Logger
import com.vk.push.core.data.repository.CrashReporterRepository
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class TrustManager(
    private val pins: Set<String>,
    private val crashReporter: CrashReporterRepository,
    logger: Logger,
) : X509TrustManager {

    private val logger = logger.createLogger("TrustManager")

    private val platform: X509TrustManager = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        platform.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        platform.checkServerTrusted(chain, authType)
        val digest = MessageDigest.getInstance("SHA-256")
        if (chain.none { Base64.encodeToString(digest.digest(it.publicKey.encoded), Base64.NO_WRAP) in pins }) {
            val error = CertificateException("No pinned certificate in chain of ${chain.firstOrNull()?.subjectX500Principal}")
            logger.error("Certificate pinning failed", error)
            crashReporter.sendError(error)
            throw error
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers
}
