/*
 * Carries RSASSA-PSS parameters and converts them to and from ASN.1. Only the hash and mask
 * function names can vary. Salt length stays 20 and the trailer stays 0xBC: parsing rejects any
 * other value, and the encoder writes neither field.
 */
package iaik.me.security.rsa;

import iaik.me.asn1.ASN1;
import iaik.me.security.CryptoException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the RSASSA-PSS parameters: hash function, mask generation function,
 * salt length and trailer field.
 */
public class PssParams {
  
  private String maskGenFunc;
  
  private String hashFunc;
  
  private int saltLength = 20;
  
  private byte trailerField = (byte) 0xBC;
  
  public void setMaskGenFunc(String maskGenFunc) {
    this.maskGenFunc = maskGenFunc;
  }
  
  public void setHashFunc(String hashFunc) {
    this.hashFunc = hashFunc;
  }
  
  public byte getTrailerField(){
    return trailerField;
  }
  
  public int getSaltLength(){
    return saltLength;
  }
  
  public String getMaskGenFunc() {
    return maskGenFunc;
  }
  
  public String getHashFunc() {
    return hashFunc;
  }
  
  public byte[] getEncoded() {
    return getASN1().getEncoded();
  }
  
  /**
   * Both names null gives an empty sequence; each name that is set is written under the same type
   * value the constructor reads it from.
   */
  public ASN1 getASN1() {
    ASN1 result = ASN1.makeSequence(4);
    if (hashFunc != null) {
      result.addElement(new ASN1(Integer.MIN_VALUE, ASN1.getObjectId(hashFunc)));
    } 
    if (maskGenFunc != null) {
      result.addElement(new ASN1(-2147483647, ASN1.getObjectId(maskGenFunc)));
    }
    return result;
  }
  
  public PssParams(InputStream is) throws CryptoException,IOException {
    // Builds an ASN1 from the stream and dispatches on each element's type; an unknown type throws
    // with the whole object in the message.
    ASN1 obj = new ASN1(is);
    for (int i = 0; i < obj.getSize(); i++) {
      switch (obj.getElementAt(i).getType()) {
      case Integer.MIN_VALUE : {
        hashFunc = ASN1.getName(obj.getElementAt(i).gvObjectId());
        break;
      }
      case -2147483647 : {
        maskGenFunc = ASN1.getName(obj.getElementAt(i).gvObjectId());
        break;
      }
      case -2147483646 : {
        int saltLengthU = obj.getElementAt(i).gvInt();
        if (saltLengthU != saltLength) {
          throw new CryptoException("Wrong salt length value!"+saltLengthU);
        }
        break;
      }
      case -2147483645 : {
        // The int is narrowed to a byte so it can be compared with the signed field: 188 narrows
        // to the same byte as 0xBC.
        byte trailer = (byte) obj.getElementAt(i).gvInt();
        if (trailer != trailerField){
          throw new CryptoException("Wrong trailer field!" + trailer);
        }
        break;
      }
      default : throw new CryptoException("Wrong encoding!"+obj);
      }
    }
  }
  
  /**
   * Unlike OAEPParams, no defaults apply here: both getters return null until a name is set or
   * parsed.
   */
  public PssParams(){
    maskGenFunc = null;
    hashFunc = null;
  }
  
  
}
