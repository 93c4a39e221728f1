package iaik.me.x509;

import iaik.me.asn1.ASN1;
import iaik.me.asn1.Name;
import iaik.me.security.BigInteger;
import iaik.me.security.CryptoException;
import iaik.me.security.PublicKey;

import java.io.IOException;

/**
 * An X.509 certificate, parsed from its DER. It is itself the Certificate's ASN.1 value, so it can
 * stand among the elements of other ASN.1 values (the certificates an OCSP request carries).
 */
public class X509Certificate extends ASN1 {

	private final ASN1 tbsCertificate;

	/** index of the serial number in the TBSCertificate: 1 after an explicit version, else 0 */
	private final int offset;

	private final BigInteger serialNumber;

	private final Name issuer;

	/**
	 * @param der the certificate's DER encoding
	 * @throws IOException if it is not a certificate
	 */
	public X509Certificate(byte[] der) throws IOException {
		super(der);
		tbsCertificate = getElementAt(0);
		if (getType() != ASN1.SEQUENCE || getSize() != 3 || tbsCertificate.getType() != ASN1.SEQUENCE) {
			throw new IOException("Not an X.509 certificate!");
		}
		// An element whose type is Integer.MIN_VALUE counts as the explicit version, and it moves
		// every later field one place along.
		offset = tbsCertificate.getElementAt(0).getType() == Integer.MIN_VALUE ? 1 : 0;
		// Six fields from the serial number on must exist, because getPublicKey reads offset + 5.
		if (tbsCertificate.getSize() < offset + 6) {
			throw new IOException("Not an X.509 certificate!");
		}
		serialNumber = tbsCertificate.getElementAt(offset).gvBigInteger();
		issuer = new Name(tbsCertificate.getElementAt(offset + 2));
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public Name getIssuerDN() {
		return issuer;
	}

	/**
	 * @throws CryptoException if the key's algorithm is not one the library knows
	 */
	public PublicKey getPublicKey() throws CryptoException {
		try {
			// The key is parsed again on each call, and its failure comes out as CryptoException,
			// not IOException.
			return new PublicKey(tbsCertificate.getElementAt(offset + 5));
		} catch (IOException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
