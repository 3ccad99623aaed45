/*
 * Runs CloudBillingManager over real HTTPS against a local cloud server that starts once for the
 * class, and signs in with a code sent by email. The codes arrive through the server's mail
 * callback into a queue, which signedIn reads. The last test uses TestEntitlement instead, to
 * check that a saved lease carries over to a new manager only within one boot id.
 */
package bg.childcare.billing.cloud

import android.os.SystemClock
import bg.childcare.billing.SubscriptionContract
import bg.childcare.standin.CloudBackendStandIn
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The manager as the runtime builds it, against the cloud stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class CloudBackendTest {
    companion object {
        /**
         * Shared by all tests; each sign-in takes one message from it.
         */
        private val mail = LinkedBlockingQueue<String>()
        private lateinit var cloud: CloudBackendStandIn

        /**
         * The callback adds every mail the server sends to the queue.
         */
        @JvmStatic @BeforeClass fun start() { cloud = CloudBackendStandIn.start(0) { mail.add(it) } }
        @JvmStatic @AfterClass fun stop() = cloud.close()
    }

    private fun manager(): CloudBillingManager {
        // The trust store holds only the server's own certificate, so TLS accepts that server's
        // certificate and none from the default authorities.
        val certificate = cloud.certificate.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("cloud", certificate) }
        val tls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
        }
        // The config pins TestEntitlement's public key, so leases must be signed with its key.
        val config = CloudConfig.fromValues(cloud.baseUrl, JSONObject(TestEntitlement.config.trustedKeys).toString())
        return CloudBillingManager(
            config,
            HttpsCloudTransport(config) { url -> (url.openConnection() as HttpsURLConnection).apply { sslSocketFactory = tls.socketFactory } },
            AndroidInstallationSigner(),
            AndroidSessionStore(RuntimeEnvironment.getApplication()),
            object : MonotonicClock { override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime() },
        )
    }

    private fun signedIn(email: String) = manager().apply {
        requestEmailCode(email)
        assertEquals("EMAIL_CODE_SENT", status)
        // Waits up to 10 s for the mail and takes its last six characters as the code; a missing
        // mail ends in a NullPointerException from !!.
        verifyEmailCode(email, mail.poll(10, TimeUnit.SECONDS)!!.takeLast(6))
    }

    @Test fun parentSignsInByEmailCodeExportsAndDeletesTheAccount() {
        // The manager trims the address and lowers its case, as the lowercased email in the export
        // shows.
        val manager = signedIn(" Parent@Example.org ")
        assertTrue(manager.parentConnected)
        assertEquals("PARENT_CONNECTED", manager.status)
        assertTrue("parent@example.org" in JSONObject(manager.exportAccount()).getJSONObject("account").getString("email"))
        manager.deleteAccount()
        // Deleting the account disconnects the parent, and the status says the Play subscription
        // must be cancelled separately.
        assertEquals("ACCOUNT_DELETED_PLAY_CANCEL_SEPARATE", manager.status)
        assertFalse(manager.parentConnected)
    }

    @Test fun unpaidCloudGrantsNoPurchaseAndNoDevice() {
        val manager = signedIn("unpaid@example.org")
        // Without a subscription, both purchase verification and device activation throw
        // NO_ACTIVE_SUBSCRIPTION, the status records it, and no entitlement exists.
        val purchase = assertThrows(CloudFailure::class.java) {
            manager.verifyPurchase("play-token", SubscriptionContract.MONTHLY_PRODUCT_ID, "monthly-autorenew")
        }
        assertEquals("NO_ACTIVE_SUBSCRIPTION", purchase.code)
        assertEquals("NO_ACTIVE_SUBSCRIPTION", assertThrows(CloudFailure::class.java) { manager.activateDevice() }.code)
        assertEquals("NO_ACTIVE_SUBSCRIPTION", manager.status)
        assertFalse(manager.hasEntitlement())
    }

    @Test fun savedLeaseOutlivesTheProcessOnlyInTheSameBoot() {
        val context = RuntimeEnvironment.getApplication()
        try {
            val installed = TestEntitlement.install(context)
            assertSame(installed, CloudBillingRuntime.get(context))
            assertTrue(installed.hasEntitlement())
            // Builds a fresh manager over the same session store: with the boot id that install
            // used it finds the lease, and with another boot id it does not.
            fun restarted(boot: String) = CloudBillingManager(
                TestEntitlement.config, HttpsCloudTransport(TestEntitlement.config), AndroidInstallationSigner(),
                AndroidSessionStore(context), TestEntitlement.clock(boot),
            )
            assertTrue(restarted("test-boot").hasEntitlement())
            assertFalse(restarted("next-boot").hasEntitlement())
        } finally {
            // The runtime instance is cleared even when an assertion fails.
            TestEntitlement.reset()
        }
    }
}
