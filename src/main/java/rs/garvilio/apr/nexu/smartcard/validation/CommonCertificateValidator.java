/*
 * Decides whether a smart-card key's certificate passes a fixed series of checks and records the
 * outcome on the key entry. validateKey runs the checks in order. Each failing check throws
 * QualifiedCertifivateValidationException with a localized result, operation and reason, and the
 * first throw stops the series and is copied onto the entry. Any other exception is logged and
 * recorded with generic exception texts. The checks read the shared validation context (trusted
 * pool and required policies) and the optional OCSP and CRL sources given at construction, and
 * each check is protected so a subclass can replace it or fill the no-op hook reached from the
 * name check.
 */
package rs.garvilio.apr.nexu.smartcard.validation;

import eu.europa.esig.dss.DSSASN1Utils;
import eu.europa.esig.dss.tsl.KeyUsageBit;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.crl.CRLToken;
import eu.europa.esig.dss.x509.ocsp.OCSPSource;
import eu.europa.esig.dss.x509.ocsp.OCSPToken;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;

public class CommonCertificateValidator implements QualifiedCertificateValidator {
	private static final Logger logger = LoggerFactory.getLogger(CommonCertificateValidator.class);
	
	/**
	 * Required, because the trust chain and policy checks read it without a null test; the
	 * constructor enforces this.
	 */
	private ValidationContextModel validationContext; 
	/**
	 * Either source may be null, but if both are, checkRevocation reports a revocation-unknown
	 * failure.
	 */
	private OCSPSource ocspSource;
	private CRLSource crlSource;
	
	
	
	public CommonCertificateValidator(ValidationContextModel validationContext, OCSPSource ocspSource,	CRLSource crlSource) {
		if(validationContext == null) throw new RuntimeException("Error creating token validator, validation context must not be null");
		this.validationContext = validationContext;
		this.ocspSource = ocspSource;
		this.crlSource = crlSource;
	}

	@Override
	public void validateKey(ValidatedKeyEntry keyEntry) {
		try {
			
			// The first failing check throws and the later ones never run, so the order decides
			// which reason is reported. The certificate gets a revocation token attached only
			// after all earlier checks have passed.
			CertificateToken token = keyEntry.getPrivateKey().getCertificate();
			//Provera da li je sertifikat "self - signed"
			checkIfSelfSigned(token);
			//Provera validnosti sertifikata u vremenskom roku
			checkValidityRange(token);
			//Provera da li sertifikat ima lanac sertifikovanja (trust chain) 
			checkTrustChain(token);
			//Provera da li sertifikat ima usage bitove
			checkKeyUsage(token);
			//Provera qcStatements za kvalifikovane sertifikate (QCType, QcPDS);
			checkQCStatements(token);
			//Provera povlacenja sertifikata
			checkRevocation(token);
		}
		catch(QualifiedCertifivateValidationException ex) {
			// Expected failures keep the localized texts chosen by the check that threw.
			keyEntry.setValid(false);
			keyEntry.setInvalidResult(ex.getResult());
			keyEntry.setInvalidCondition(ex.getOperation());
			keyEntry.setInvalidReason(ex.getReason());
			return;
		}
		catch(Exception e) {
			//handling non QualCertValidationException
			logger.error("Error during validation of certificate "+keyEntry.getPrivateKey().toString(), e);
			// Unexpected errors get generic texts, with the exception message as the reason.
			keyEntry.setValid(false);
			keyEntry.setInvalidResult(GlobalRBundle.getBundle().getString("certificate.validation.result.exception"));
			keyEntry.setInvalidCondition(GlobalRBundle.getBundle().getString("certificate.validation.exception"));
			keyEntry.setInvalidReason(e.getMessage());
			return;
		}
		// Reached only when every check returned normally.
		keyEntry.setValid(true);
	}

	protected void checkValidityRange(CertificateToken token) {
		// Checked against the current system clock, so the same certificate passes before its end
		// date and fails after it.
		if(!token.isValidOn(new Date())) {
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.invalid"), GlobalRBundle.getBundle().getString("certificate.validation.timerange.operation"), GlobalRBundle.getBundle().getString("certificate.validation.timerange.reason"));
		}
	}

	protected void checkIfSelfSigned(CertificateToken token) {
		// Rejected even if the same certificate is also in the trusted pool.
		if(token.isSelfSigned()) {
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.selfsigned"), GlobalRBundle.getBundle().getString("certificate.validation.selfsigned.operation"), GlobalRBundle.getBundle().getString("certificate.validation.selfsigned.reason"));
		}
	}

	
	protected void checkTrustChain(CertificateToken token) {
		// Only one level is checked: the certificate passes if some pool certificate signed it
		// directly. An empty pool always fails.
		for(CertificateToken trustedToken : validationContext.getValidationPool()) {
			if(token.isSignedBy(trustedToken)) {
				return;
			}
		}
		throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.untrusted"), GlobalRBundle.getBundle().getString("certificate.validation.untrusted.operation"), GlobalRBundle.getBundle().getString("certificate.validation.untrusted.reason"));
	}

	
	protected void checkKeyUsage(CertificateToken token) {
		//for eIDAS digital signature AND nonrepudiation flags have to be set
		Set<KeyUsageBit> usageBits = token.getKeyUsageBits();
		// Both bits are required. For example, a certificate with only nonRepudiation fails here,
		// although PostaCertificateValidator accepts it.
		if(usageBits.contains(KeyUsageBit.digitalSignature) && usageBits.contains(KeyUsageBit.nonRepudiation)) { return; }
		throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.keyusage.reason"));
	}

	
	protected void checkPolicyOID(CertificateToken token) {
		// Passes when at least one required policy appears in the certificate. An empty required
		// list always fails.
		List<String> contextPolicyIdentifiers = DSSASN1Utils.getPolicyIdentifiers(token);
		
		//Verifying current token against all policy oids provided in ValidationContext
		List<String> requiredPolicies = validationContext.getCertificatePolicies();
		for(String nextPolicy : requiredPolicies) {
			if(contextPolicyIdentifiers.contains(nextPolicy)) {
				return;
			}
		}
		throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.policy.reason"));
	}
	
	
	protected void checkQCStatements(CertificateToken token) {
		List<String> qcsList = DSSASN1Utils.getQCStatementsIdList(token);
		// Both identifiers must be present, and missing either one fails the check.
		if(!qcsList.contains("0.4.0.1862.1.1") || !qcsList.contains("0.4.0.1862.1.4")) {
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.qcstatement.reason"));
		}
	}
	
	
	protected void checkCertificateName(CertificateToken token) {
		//not producing false negative
		boolean hasJMBG = hasValidJMBG(token);
		if(!hasJMBG) {
			//verifying existance of extension fields specific to foreigners
			checkForeignerExtensionObjects(token);
		}
		// The hook runs whether or not a JMBG was found, so a subclass can enforce policies in
		// both cases.
		additionalNoJMBGPolicyCheck(token, hasJMBG);
	}
	
	
	protected void checkForeignerExtensionObjects(CertificateToken token) {
		//checking of extension objects 1.3.6.1.0.1 1.3.6.1.0.2 1.3.6.1.0.3
		// All three extensions must be present. Only their presence is checked, not their content.
		byte[] brojPasosa = token.getCertificate().getExtensionValue("1.3.6.1.0.1");
		byte[] imeDrzave = token.getCertificate().getExtensionValue("1.3.6.1.0.2");
		byte[] datumIsteka = token.getCertificate().getExtensionValue("1.3.6.1.0.3");
		if(brojPasosa == null || imeDrzave == null || datumIsteka == null) {
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.jmbgextensionsabsent.reason"));
		}
	}
	
	protected void additionalNoJMBGPolicyCheck(CertificateToken token, boolean hasJMBG) {
		//NO-OP....
	}


	//throws qual cert excpt if not valid
	protected boolean hasValidJMBG(CertificateToken certificate){
			String cnName = certificate.getSubjectShortName();
			
			// For example, "A B X-0101990710008" splits into three parts. The third,
			// "X-0101990710008", has its last hyphen at index 1, giving "0101990710008".
			String[] nameParts = cnName.split(" ");
			if(nameParts.length < 3) {
				throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.cnformat.reason"));
			}
			String jikPart = nameParts[2];
			int jmbgIndex = jikPart.lastIndexOf('-');
			// No hyphen means the name carries no JMBG, and the caller then requires the foreigner
			// extensions.
			if(jmbgIndex < 0) { return false; }
			// A trailing hyphen would leave an empty value, which is treated as a malformed name.
			if(jmbgIndex == jikPart.length() - 1) {
				throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.cnformat.reason"));
			}
			String jmbg = jikPart.substring(jmbgIndex+1);
			validateJMBG(jmbg);
			return true;
	}
		
		
		
	protected void validateJMBG(String jmbg) {
		int[] jmbgParts = new int[13];
		// Checking the length first keeps the charAt calls in the loop within indices 0 to 12.
		if(jmbg.length() != 13) {
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.jmbglength.reason"));
		}
			
		for(int i = 0; i < 13; i++) {
			if(!Character.isDigit(jmbg.charAt(i))) {
				throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.jmbgnondigit.reason"));
			}
			jmbgParts[i] = Integer.parseInt(String.valueOf(jmbg.charAt(i)));
		}
			
		//JMBG encoded data
		if(10*jmbgParts[0] + jmbgParts[1] > 31 || 10*jmbgParts[2] + jmbgParts[3] > 12) {
			//for now only max day and month value is verified.
			//Possible feature is to parse year digit
			//and verify February day number depending on leap year
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.jmbgbaddate.reason"));
		}
			
		//state encoding omitted
			
		//Verifying control digit k
		if(jmbgParts[7] == 6 && jmbgParts[8] == 6) {
			//JMBG with region code 66 skips the control digit check
			return;
		}
			
		// Digits 0 to 11 are weighted 7,6,5,4,3,2 twice over. For "0101990710008" the sum is
		// 0+48+5+4+27+18 = 102, 102 % 11 = 3, and k = 8, which matches the last digit.
		int k = 11 - ((7*(jmbgParts[0]+jmbgParts[6]) + 6*(jmbgParts[1]+jmbgParts[7]) + 5*(jmbgParts[2]+jmbgParts[8]) + 4*(jmbgParts[3]+jmbgParts[9]) + 3*(jmbgParts[4]+jmbgParts[10]) + 2*(jmbgParts[5]+jmbgParts[11])) % 11);
		// A remainder of 0 or 1 makes k 11 or 10, and both map to control digit 0.
		if(k > 9) k = 0;
		if(k != jmbgParts[12]) {
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.notqualified"), GlobalRBundle.getBundle().getString("certificate.validation.qualified.operation"), GlobalRBundle.getBundle().getString("certificate.validation.jmbgcontrol.reason"));
		}
	}
	
	
	protected void checkRevocation(CertificateToken token) {
		try {
			logger.debug("Checking certificate revocation...");
			
			//revocation sources not found
			if(this.ocspSource == null && this.crlSource == null) {
				// Thrown as a plain RuntimeException so the generic catch below turns it into a
				// revocation-unknown result.
				throw new RuntimeException(GlobalRBundle.getBundle().getString("certificate.validation.revocation.error.norevocationsource"));
			}
	
			// The issuer certificate is passed along. With no OCSP source the response is null and
			// only the CRL is consulted.
			OCSPToken ocspResp = ocspSource != null ? ocspSource.getOCSPToken(token, token.getIssuerToken()) : null;
			
			//OCSP source active
			if(ocspResp != null) {
				// The status must be extracted before getStatus is read.
				ocspResp.extractInfo();
				//not revoked
				if(ocspResp.getStatus() != null && ocspResp.getStatus()) {//must keep order to avoid null pointer
					// True means not revoked. The response is attached to the token and the CRL is
					// skipped.
					logger.trace("CRL check returned true - certificate not revoked");
					token.addRevocationToken(ocspResp);
					return;
				} else if(ocspResp.getStatus() != null) {
					logger.trace("CRL check returned false - certificate IS revoked");
					throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.revoked"), GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"), GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.ocsprevoked"));
				} else {
					//unknown status
					logger.info("CRL check returned null - revocation unknown");
				}
			} 

			//OCSP provjera dosla do kraja, ali nije nista vratila
			logger.trace("Certificate ocsp check didnt return anything, info: [{}]", token.extraInfo().getValidationInfo());
			
			
			//CRL source active
			CRLToken crlResp = crlSource != null ? crlSource.findCrl(token) : null;
			// Reached only when OCSP was absent or gave an unknown (null) status.
			if(crlResp != null) {
				// An invalid CRL is not trusted for either answer and becomes a revocation-unknown
				// failure.
				if(!crlResp.isValid()) {
					throw new RuntimeException("CRL check returned invalid CRL.");
				}
				if(crlResp.getStatus() != null && crlResp.getStatus()) {//must keep order to avoid null pointer
					logger.trace("CRL check returned true - certificate not revoked");
					token.addRevocationToken(crlResp);
					return;
				} else if(crlResp.getStatus() != null){
					throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.revoked"), GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"), GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.crlrevoked"));
				} else {
					logger.info("CRL unknown.");
				}
			}
			
			// Neither source gave a definite answer, so this becomes a revocation-unknown failure.
			throw new RuntimeException(GlobalRBundle.getBundle().getString("certificate.validation.revocation.error.nocrl"));
		} catch (QualifiedCertifivateValidationException e) {
			// Rethrown unchanged so a revoked result is not replaced by the generic
			// revocation-unknown texts.
			throw e;
		} catch (Exception e) {
			logger.debug("Error while checking revocation", e);
			// Every other exception from the block is reported with the "revocation unknown"
			// result plus the original message; a revoked certificate keeps its own result.
			throw new QualifiedCertifivateValidationException(GlobalRBundle.getBundle().getString("certificate.validation.result.revocationunknown"), GlobalRBundle.getBundle().getString("certificate.validation.revocation.operation"), GlobalRBundle.getBundle().getString("certificate.validation.revocation.reason.error")+e.getMessage());
		}
	}
	
}
