/*
 * Decodes one entry of a basic OCSP response's list of responses: the CertID, the certificate
 * status, thisUpdate, and an optional nextUpdate and extensions. The constructor walks the
 * sequence's elements in order, so the first three must be present; the getters only return the
 * stored fields.
 */
package iaik.me.ocsp;

import iaik.me.asn1.ASN1;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

public class SingleResponse {

	private ASN1 extensions;
	private Date nextUpdate;
	private CertID certID;
	private int revocationReason;
	private Date revocationTime;
	private int status;
	private Date thisUpdate;
	
	public final int UNKNOWN = 2;
	public final int REVOKED = 1;
	public final int GOOD = 0;

	public Date getThisUpdate() { return thisUpdate; }
	public int getStaus() { return status; }
	public Date getRevocationTime() { return revocationTime; }
	public Date getNextUpdate() { return nextUpdate; }
	public ASN1 getExtensions() { return extensions; }
	public CertID getCertID() { return certID; }
	public int crlReason() { return revocationReason; }
	
	public SingleResponse(ASN1 asn)
	throws IOException {
		status = -1;	// should be changed. otherwise something is wrong
		Enumeration enumeration = asn.gvVector().elements();
		certID = new CertID((ASN1)enumeration.nextElement());
		ASN1 certStatus = (ASN1)enumeration.nextElement();
		// The status comes from the element's tag number alone; any tag other than 0, 1 or 2
		// leaves status at -1.
		switch(certStatus.getTypeOnly()) {
			case 0:	{	// good
				status = GOOD;
				break;
			}
			case 1: {	// revoked
				status = REVOKED;
				revocationTime = certStatus.getElementAt(0).gvDate();
				// The reason is optional; when absent, revocationReason keeps its default 0.
				if (certStatus.getSize() > 1) {
					revocationReason = certStatus.getElementAt(1).gvBigInteger().intValue();
				}
				break;
			}
			case 2: {	// unknown
				status = UNKNOWN;
				break;
			}
			default: {
				status = -1;		// something went wrong!
			}
		}
		thisUpdate = ((ASN1)enumeration.nextElement()).gvDate();
		// Remaining elements are told apart by tag: tag 0 is nextUpdate, any other tag is stored
		// as extensions, and a later element replaces an earlier one.
		while (enumeration.hasMoreElements()) {
			ASN1 x = (ASN1)enumeration.nextElement();
			if (x.getTypeOnly() == 0) {
				nextUpdate = x.gvDate();
			} else {
				extensions = x;
			}
		}
	}
}
