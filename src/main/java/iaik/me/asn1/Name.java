package iaik.me.asn1;

/**
 * An X.500 distinguished name, such as a certificate's issuer, kept as its ASN.1 value.
 */
public class Name {

	private final ASN1 asn1;

	/**
	 * @param asn1 the Name SEQUENCE
	 */
	public Name(ASN1 asn1) {
		// The value is kept as given; getEncoded returns its DER.
		this.asn1 = asn1;
	}

	/**
	 * @return the DER encoding of the name
	 */
	public byte[] getEncoded() {
		return asn1.getEncoded();
	}
}
