/*
 * Plain JUnit tests, without the Robolectric runner, for CaCertificateIssuerFinder, the
 * SegmentPool of Segment buffers, and ObjectKey as a cache key. The certificates are parsed from
 * Base64-encoded DER into X509Certificate.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

class HelpersTest {
    // Two self-signed certificates with the same subject (CN=T) and different keys.
    private val a = cert("MIIBbjCCARWgAwIBAgIUZTsmpiHAW9oZWmt/SFr+EeAO88YwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBVDAgFw0yNjEyMTYxMzAzMjlaGA8yMTI2MTEyMjEzMDMyOVowDDEKMAgGA1UEAwwBVDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABFCjLUH0YpbkUwMARaHxSJz5xVfxCZiabQSXY3hYgUgtCyn7+3axRl+CNAb7nGV4ih8xht8RTYgPQ6O2FIPE9eujUzBRMB0GA1UdDgQWBBQC61fYDlFDzwtLFPJzBCtuv/vyOTAfBgNVHSMEGDAWgBQC61fYDlFDzwtLFPJzBCtuv/vyOTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCID1WLaWLkoGSbaWWARGAr1wINH5lnN7PzZ5zM4FGcjASAiAHH9P2AnQojQeOJg6C31KXUHe97HP7/x+JPQP9IF8sxw==")
    private val b = cert("MIIBcDCCARWgAwIBAgIUS7FesCVsKuOnGm7eIW89OrBGJdowCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBVDAgFw0yNjEyMTYxMzAzMzBaGA8yMTI2MTEyMjEzMDMzMFowDDEKMAgGA1UEAwwBVDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABLzFpaB2T4K8YJyE8gkl1VP/PxA32BoRX7NDMrxfqwdShm6U1hfonNq630eNjwFNZZ6hE+yePzMAUzsfrYAWB82jUzBRMB0GA1UdDgQWBBQcmejzv+hhmVLeGMH/+D/XM7xmIzAfBgNVHSMEGDAWgBQcmejzv+hhmVLeGMH/+D/XM7xmIzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDwKe2/Jr2166TlqegxnJD+4uMMcc+H7P2kJSajCRBX+QIhAKKWcJqPpsp8s3ry8Hb80AhI0vclnWI5fque0L/DjOWB")

    private fun cert(der: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(Base64.getDecoder().decode(der).inputStream()) as X509Certificate

    @Test
    fun issuerFoundAndNotFound() {
        // With b among its known certificates, the finder returns b as the issuer of the
        // self-signed b. Given only a, which has the same subject but a different key, it finds
        // nothing, so a matching name alone is not enough.
        assertSame(b, CaCertificateIssuerFinder(a, b).findIssuer(b))
        assertNull(CaCertificateIssuerFinder(a).findIssuer(b))
    }

    @Test
    fun segmentsTakenAndRecycled() {
        val s = Segment().apply { pos = 5; limit = 100 }
        SegmentPool.recycle(s)
        // The pool hands back the segment just recycled, and recycling has reset it, so its limit
        // reads 0 although it was recycled with 100.
        assertSame(s, SegmentPool.take())
        assertEquals(0, s.limit)
        // A segment built with true as its fourth argument is not taken back after recycling; take
        // hands out a different one.
        val shared = Segment(ByteArray(8192), 0, 0, true, false)
        SegmentPool.recycle(shared)
        assertNotSame(shared, SegmentPool.take())
    }

    @Test
    fun cacheKeysEqualAndDigested() {
        assertEquals(ObjectKey("a"), ObjectKey("a"))
        assertNotEquals(ObjectKey("a"), ObjectKey("b"))
        val digest = MessageDigest.getInstance("SHA-256")
        // updateDiskCacheKey feeds the key's string form into the digest as bytes, so the key 42
        // yields the SHA-256 of the text "42".
        ObjectKey(42).updateDiskCacheKey(digest)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("42".toByteArray()), digest.digest())
    }
}
