package iaik.me.security.rsa;

import iaik.me.asn1.ASN1;

import java.io.IOException;

/**
 * This class implements the RSAES-OAEP-params SEQUENCE.
 *
 */
public class OAEPParams {
  
  private String hashAlgorithm;
  
  private String maskGenAlgorithm;
  
  private String mgfDigest;
  
  private String pSource;

  private byte[] pSourceParams;
  
    
  /**
   * Sets the pSourceParams
   * @param pSourceParams the pSource parameters.
   */
  
  public void setPSouceData(byte[] pSourceParams){
    // Giving parameters without a pSource also sets the pSource name, so isDefault turns false and
    // getASN1 writes a pSource element.
    if (this.pSource == null) {
      this.pSource = ASN1.getName("1.2.840.113549.1.1.9");
    }
    this.pSourceParams = pSourceParams;
  }
  
  /**
   * Sets the hash algorithm.
   * @param hashAlgorithm The hash algorithm's name.
   */
  public void setHashAlgorithm(String hashAlgorithm){
    // The MGF element is only written when maskGenAlgorithm is set, so this alone does not encode
    // mgfDigest.
    this.hashAlgorithm = hashAlgorithm;
    // the mask generation digest follows the hash algorithm
    this.mgfDigest = hashAlgorithm;
  }
  
  /**
   * Checks if the OAEP paramenters are default values.
   * @return True - if default params.
   */
  public boolean isDefault(){
    // mgfDigest is not checked here; it only changes together with hashAlgorithm or
    // maskGenAlgorithm.
    if (hashAlgorithm == null && pSource == null && maskGenAlgorithm == null && pSourceParams == null){
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Gets the hash algorithm name (default is SHA1).
   * @return The name of the hash algorithm.
   */
  public String gethHashAlgorithm(){
    if (hashAlgorithm == null) {
      return defaultHash;
    } else {
      return hashAlgorithm;
    }
     
  }
  
  /**
   * Gets the pSourceParams.
   * @return The PSource parameters.
   */
  public byte[] getPSourceParams(){
    return pSourceParams;
  }
  
  /**
   * Gets the source of PSource.
   * @return PSource name.
   */
  public String getPSource(){
    if (pSource == null) {
      return defaultPSource;
    } else {
      return pSource;
    }
  }
  /**
   * Gets the digest algorithm used in mask generation function. (Default is SHA1).
   * @return The MGF digest algorithm.
   */
  public String getMGFDigest(){
    if (mgfDigest == null) {
      return defaultDigest;
    } else {
      return mgfDigest;
    }
  }
  
  /**
   * Gets the mask generation function. (Default is MGF1).
   * @return The MGF name.
   */
  public String getMGA(){
    if (maskGenAlgorithm == null ) {
      return defaultMgf;
    } else {
      return maskGenAlgorithm;
    }
  }
  
  /**
   * Gets the DER encoded parameters. In case no parameters or all of them are default values will return an ASN1 NULL.
   * @return DER encoded OAEP parameters or an encoded ASN1 NULL.
   */
  public byte[] getEncoded(){
    return getASN1().getEncoded();
  }
  
  /**
   * Default parameters encode as an ASN.1 NULL. Otherwise only the fields that are set are
   * written, each as a tagged AlgorithmIdentifier.
   */
  public ASN1 getASN1(){
    ASN1 result;
    if (isDefault()) {
      // ASN.1 NULL
      result = new ASN1(5, null);
    } else {
      result = ASN1.makeSequence(3);
      if (hashAlgorithm != null) {
        result.addElement(new ASN1(Integer.MIN_VALUE,ASN1.makeAlgorithmId(hashAlgorithm, null)));
      }
      if (maskGenAlgorithm!=null) {
        result.addElement(new ASN1(-2147483647, ASN1.makeAlgorithmId(maskGenAlgorithm, ASN1.makeAlgorithmId(mgfDigest, null))));
      }
      if (pSource!=null || pSourceParams != null) {
        ASN1 param;
        // ASN.1 OCTET STRING
        if (pSourceParams == null) {
          // A pSource without parameters encodes an empty OCTET STRING.
          param = new ASN1(ASN1.OCTET_STRING, new byte[0]);
        } else {
          param = new ASN1(ASN1.OCTET_STRING, pSourceParams);
        }
        if (pSource == null) {
          // This writes the default into the field, so after the first call the object no longer
          // counts as default.
          pSource = defaultPSource;
        }
        result.addElement(new ASN1(-2147483646, ASN1.makeAlgorithmId(pSource, param)));
      }
    }
    return result;
  }
  
  private void clearFields(){
    hashAlgorithm = null;
    maskGenAlgorithm = null;
    mgfDigest = null;
    pSource = null;
    pSourceParams = null;
  }
  
  /**
   * Generate an OAEP params object from an DER ASN1 encoding.
   * @param rawData The DER encoding.
   * @throws IOException
   */
  public OAEPParams(ASN1 rawData) throws IOException{
    // An ASN.1 NULL means all defaults. Elements with other tags are skipped, and fields that are
    // not present stay null.
    if (rawData.getType() != 5){
      for (int i = 0; i < rawData.getSize(); i++) {
        ASN1 tmp = rawData.getElementAt(i);
        if (tmp.getType() == Integer.MIN_VALUE){
          hashAlgorithm = ASN1.getName(rawData.getElementAt(i).gvASN1().getElementAt(0).gvObjectId());
        } else if (tmp.getType() == -2147483647) {
          maskGenAlgorithm = ASN1.getName(rawData.getElementAt(i).gvASN1().getElementAt(0).gvObjectId());
          // The MGF parameter is itself an AlgorithmIdentifier whose OID gives the MGF digest.
          mgfDigest = ASN1.getName(rawData.getElementAt(i).gvASN1().getElementAt(1).getElementAt(0).gvObjectId());
        } else if (tmp.getType() == -2147483646) {
          ASN1 localTmp = rawData.getElementAt(i).gvASN1();
          pSource = ASN1.getName(localTmp.getElementAt(0).gvObjectId());
          // For this pSource the value is element 1 of the AlgorithmIdentifier. A NULL there
          // leaves pSourceParams null.
          if (pSource.equals(ASN1.getName("1.2.840.113549.1.1.9"))) {
            localTmp = localTmp.getElementAt(1);
          }
          
          if (localTmp.getType() != 5) {
            pSourceParams = localTmp.gvByteArray();
          } else {
            pSourceParams = null;
          }
        }
      }
    } else {
      clearFields();
    }
  }

  public OAEPParams(){
    clearFields();
  }

  // We use these if no further info given.
  private final String defaultHash = "SHA1";

  private final String defaultMgf = "MGF1";

  private final String defaultDigest = "SHA1";

  private final String defaultPSource = "pSpecifiedEmpty";

   
}
