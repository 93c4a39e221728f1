// Stand-in: replaces dss-token 4.7's Pkcs11SignatureToken, which cannot run on Java 9 and later.
package eu.europa.esig.dss.token;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.EncryptionAlgorithm;
import eu.europa.esig.dss.SignatureAlgorithm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the class of the same name in dss-token 4.7, which builds its provider with
 * {@code new sun.security.pkcs11.SunPKCS11(InputStream)}, removed in Java 9. This one configures the
 * JDK's own SunPKCS11 provider through {@link Provider#configure(String)} with the library and slot,
 * and keeps only what the program uses: the constructor with library, PIN callback and slot,
 * {@link #getKeys()}, {@link #sign} and {@link #close()}. It must come before the served jar on the
 * class path.
 */
public class Pkcs11SignatureToken extends AbstractSignatureTokenConnection {

	private final String pkcs11Path;
	private final PasswordInputCallback callback;
	private final int slotListIndex;

	/**
	 * Configured provider and loaded key store; both are made on the first {@link #getKeys()}, so
	 * the PIN is asked for only then.
	 */
	private Provider provider;
	private KeyStore keyStore;

	public Pkcs11SignatureToken(String pkcs11Path, PasswordInputCallback callback, int slotListIndex) {
		this.pkcs11Path = pkcs11Path;
		this.callback = callback;
		this.slotListIndex = slotListIndex;
	}

	/**
	 * Configures the provider for the library and slot and logs in with the PIN from the callback.
	 * Errors keep their cause (PKCS11Exception, ProviderException, IOException) for the caller.
	 */
	private KeyStore getKeyStore() throws Exception {
		if (keyStore == null) {
			if (provider == null) {
				// The path is quoted for spaces; inside quotes a backslash must be doubled.
				String config = "--name = Pkcs11Token\n"
						+ "library = \"" + pkcs11Path.replace("\\", "\\\\") + "\"\n"
						+ "slotListIndex = " + slotListIndex + "\n";
				provider = Security.getProvider("SunPKCS11").configure(config);
			}
			KeyStore ks = KeyStore.getInstance("PKCS11", provider);
			ks.load(null, callback.getPassword());
			keyStore = ks;
		}
		return keyStore;
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {
		try {
			KeyStore ks = getKeyStore();
			List<DSSPrivateKeyEntry> list = new ArrayList<DSSPrivateKeyEntry>();
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
					list.add(new KSPrivateKeyEntry(entry));
				}
			}
			return list;
		} catch (Exception e) {
			throw new DSSException(e);
		}
	}

	/**
	 * Signs with the configured provider, which is not registered in {@link Security}, so the
	 * token's key is not offered to other providers.
	 */
	@Override
	public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyEntry) throws DSSException {
		if (!(keyEntry instanceof KSPrivateKeyEntry)) {
			throw new IllegalArgumentException("Only KSPrivateKeyEntry are supported");
		}
		try {
			EncryptionAlgorithm encryptionAlgorithm = keyEntry.getEncryptionAlgorithm();
			SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.getAlgorithm(encryptionAlgorithm, digestAlgorithm);
			Signature signature = Signature.getInstance(signatureAlgorithm.getJCEId(), provider);
			signature.initSign(((KSPrivateKeyEntry) keyEntry).getPrivateKey());
			signature.update(toBeSigned.getBytes());
			return new SignatureValue(signatureAlgorithm, signature.sign());
		} catch (Exception e) {
			throw new DSSException(e);
		}
	}

	/**
	 * Logs out of the token; a later {@link #getKeys()} logs in again.
	 */
	@Override
	public void close() {
		if (provider instanceof AuthProvider) {
			try {
				((AuthProvider) provider).logout();
			} catch (Exception e) {
				logger.warn("Logout from PKCS#11 token failed: " + e.getMessage());
			}
		}
		keyStore = null;
	}
}
