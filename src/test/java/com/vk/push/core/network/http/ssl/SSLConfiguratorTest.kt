/*
 * Checks that the configurator installs its own socket factory on an HTTPS connection and that its
 * trust manager refuses a chain unless the SHA-256 hash of a certificate's public key is in the
 * pin set, reporting each refusal to the crash reporter.
 */
package com.vk.push.core.network.http.ssl

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.vk.push.common.Logger
import com.vk.push.core.data.repository.CrashReporterRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class SSLConfiguratorTest {

    /**
     * The pin is the Base64 of the SHA-256 digest of the encoded public key, the same form the pin
     * set holds.
     */
    private fun pin(cert: X509Certificate) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))

    @Test
    fun buildsPinnedSocketFactoryAndRefusesUnpinnedChains() {
        val reported = mutableListOf<Throwable>()
        val crashReporter = CrashReporterRepository { reported += it }
        val configurator = SSLConfigurator(ApplicationProvider.getApplicationContext<Context>(), crashReporter, Logger())

        val connection = URL("https://vkpns.rustore.ru/").openConnection() as HttpsURLConnection
        // openConnection does not connect, so configuring the connection needs no network.
        configurator.configureSSL(connection)
        assertSame(configurator.sslSocketFactory, connection.sslSocketFactory)

        // A chain the platform trusts (one of its roots) but whose key is not pinned is refused.
        val (root, otherRoot) = configurator.trustManager.acceptedIssuers
        assertThrows(CertificateException::class.java) { configurator.trustManager.checkServerTrusted(arrayOf(root), "RSA") }
        // Exactly one report for the one refused chain.
        assertEquals(1, reported.size)

        // A configuration built with the root's own pin accepts that root and still refuses the
        // other one.
        val pinned = SSLConfigurator.TlsConfiguration(setOf(pin(root)), crashReporter, Logger())
        pinned.trustManager.checkServerTrusted(arrayOf(root), "RSA")
        assertThrows(CertificateException::class.java) { pinned.trustManager.checkServerTrusted(arrayOf(otherRoot), "RSA") }
        pinned.sslSocketFactory.createSocket().close()
    }
}
