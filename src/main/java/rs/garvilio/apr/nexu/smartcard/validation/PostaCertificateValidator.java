package rs.garvilio.apr.nexu.smartcard.validation;

import eu.europa.esig.dss.DSSASN1Utils;
import eu.europa.esig.dss.tsl.KeyUsageBit;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;

import java.util.List;
import java.util.Set;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

/**
 * Applies the common checks, with a looser key usage rule and the foreigner policy rule for Posta
 * Srbije certificates.
 */
public class PostaCertificateValidator extends CommonCertificateValidator {
	public PostaCertificateValidator(ValidationContextModel validationContext, OCSPSource ocspSource,	CRLSource crlSource) {
		super(validationContext, ocspSource, crlSource);
	}
	
	//only for Posta Srbije, having only nonRepudiation as sufficient flag.
	@Override
	protected void checkKeyUsage(CertificateToken token) {
		Set<KeyUsageBit> usageBits = token.getKeyUsageBits();
		// Passes whenever nonRepudiation is set, with or without digitalSignature.
		if(!usageBits.contains(KeyUsageBit.nonRepudiation)) {
			if(usageBits.contains(KeyUsageBit.digitalSignature) && usageBits.contains(KeyUsageBit.nonRepudiation)) { return; }
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.keyusage.reason"));
		}
	}
	
	
	/**
	 * Handles additional policy validation of posta cards.
	 * If the card has no JMBG, it belongs to a foreigner and the
	 * foreigner policy must be present.
	 * 
	 * If the card has a JMBG, the foreigner policy must not be present.
	 * */
	@Override
	protected void additionalNoJMBGPolicyCheck(CertificateToken token, boolean hasJmbg) {
		//Verifying current token against the foreigner policy OID
		String foreignerPolicyOID = "1.3.6.1.4.1.15672.10.136.1.0";//PolicyId to be checked
		// The policy identifiers are read only once, for the JMBG case and the non-JMBG case
		// alike.
		if(foreignerPolicyOID != null) {
			List<String> contextPolicyIdentifiers = DSSASN1Utils.getPolicyIdentifiers(token);
			// A certificate holder with a JMBG must not have the foreigner policy.
			if(hasJmbg) {
				if(contextPolicyIdentifiers.contains(foreignerPolicyOID)) {
					throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.nojmbgpolicypresent.reason"));
				}
			}
			else if(!contextPolicyIdentifiers.contains(foreignerPolicyOID)) {
				// A certificate holder without a JMBG must have the foreigner policy.
				throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.nojmbgpolicyabsent.reason"));
			}
		}
	}
}
