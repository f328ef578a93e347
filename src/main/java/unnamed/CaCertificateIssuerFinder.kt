/*
 * Finds, among the CA certificates given to the constructor, the one that issued a given X509
 * certificate. The CAs are grouped by subject name. A lookup takes the group that matches the
 * certificate's issuer name and returns the first CA whose public key verifies its signature, or
 * null if none does.
 */
package unnamed

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertificateIssuerFinder(vararg caCerts: X509Certificate) :
    IssuerFinder {

    private val issuersByPrincipal = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()

    init {
        caCerts.forEach { caCert ->
            val principal = caCert.subjectX500Principal
            // LinkedHashSet tries candidates in the order they were given and collapses
            // duplicates.
            val issuers = issuersByPrincipal[principal] ?: LinkedHashSet()
            issuers += caCert
            issuersByPrincipal[principal] = issuers
        }
    }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val possibleIssuers = issuersByPrincipal[cert.issuerX500Principal]
        return possibleIssuers?.find { possibleIssuer ->
            try {
                cert.verify(possibleIssuer.publicKey)
                true
            } catch (ignore: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        other === this || other is CaCertificateIssuerFinder &&
                other.issuersByPrincipal == issuersByPrincipal

    override fun hashCode(): Int = issuersByPrincipal.hashCode()
}
