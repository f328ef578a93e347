package unnamed

import java.security.cert.X509Certificate

/** Finds the certificate that issued cert, or null when none is known. */
interface IssuerFinder {
    fun findIssuer(cert: X509Certificate): X509Certificate?
}
