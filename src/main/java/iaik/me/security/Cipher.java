package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.SimpleStringTokenizer;
import iaik.me.utils.Util;

import java.util.Hashtable;

/**
 * Base class for block and stream ciphers. A subclass supplies the block size and cryptBlock. This
 * class buffers partial blocks, applies PKCS#5 padding when encrypting and removes it when
 * decrypting.
 */
public abstract class Cipher {
	// package name for the various ciphers.
	private static String cipherPackage = "iaik.me.security.cipher.";
	// array for buffering data for padding
	private int bufferPos;
	private byte[] buffer;
	// private member storing the padding mode
	private int paddingMode;
	// protected member holding the chaining mode (ECB or CBC)
	protected int chainingMode;
	private String transformation;
	private static Hashtable providers;
	// chaining modes, internally used
	protected static final int MODE_CBC = 6;
	protected static final int MODE_ECB = 5;
	// padding modes used internally.
	private static final int PADDING_OAEP = 5;
	private static final int PADDING_PKCS5 = 4;
	private static final int PADDING_NONE = 3;

	private int blockSize;
	// mode of operation (encrypt or decrypt), see init method
	protected int mode;
	public static final int DECRYPT_MODE = 2;
	public static final int ENCRYPT_MODE = 1;
	protected byte[] iv;
	// static initializers.

	static {
		registerDefaults();
	}

	/**
	 * Transforms all complete blocks and buffers the remaining data.
	 * In decrypt mode the last block is kept back for doFinal.
	 */
	protected int updateInternal(byte[] src, int srcOffset, int srcCount,
			byte[] destination, int transformedOffset, boolean isDoFinal)
			throws CryptoException {

		int i;
		int buffered;
		// in decrypt mode, keep back the bytes after the last complete block, or the last block
		// itself, for PKCS#5 unpad in doFinal
		int kept = 0;
		if (mode == DECRYPT_MODE && (!isDoFinal)) {
			// The final block of all input seen so far is held back. With blockSize 8, bufferPos 0
			// and srcCount 10, (9 % 8) + 1 = 2 bytes are kept. With bufferPos 3 and srcCount 13,
			// (15 % 8) + 1 = 8, so a whole block is kept. With no new input, kept is 0.
			kept = Math.min((bufferPos + srcCount - 1) % blockSize + 1, srcCount);
			srcCount -= kept;
		}
		// process buffer first, unless it holds the kept data and no more comes
		buffered = 0;
		// When there is no new input, the held-back buffer is left untouched so that doFinal still
		// receives it.
		if (bufferPos != 0 && (isDoFinal || srcCount + kept > 0)) {
			while (srcCount > 0 && bufferPos < blockSize) {
				// fill up the buffer with data
				buffer[bufferPos++] = src[srcOffset++];
				srcCount--;
			}
			// In decrypt mode the buffer may already hold a full held-back block. It is processed
			// here once more input arrives, even if no new byte went into the buffer.
			if (bufferPos == blockSize) {
				// this generates some output
				cryptBlock(buffer, 0, destination, transformedOffset);
				buffered = blockSize;
				// reset bufferPos
				bufferPos = 0;
				transformedOffset += blockSize;
			}
		}

		i = 0;
		// quickly transform all complete blocks
		while(srcCount >= blockSize) {
			cryptBlock(src, srcOffset, destination, transformedOffset);
			srcOffset += blockSize;
			transformedOffset += blockSize;
			srcCount -= blockSize;
			buffered += blockSize;
		}
		// now quickly buffer the remaining stuff
		// if current mode is encrypt, we must buffer; a partial block left at doFinal in
		// decrypt mode is buffered too, so that doFinal refuses it
		if (mode == Cipher.ENCRYPT_MODE || isDoFinal) {
			while (srcCount > 0) {
				buffer[bufferPos++] = src[srcOffset++];
				srcCount--;
			}
		} else {
			// buffer the kept data, which will
			// be processed by the next update or doFinal
			for(i = kept; i > 0; i--) {
				buffer[bufferPos++] = src[srcOffset++];
				srcCount--;
			}
		}
		
		// This is the number of bytes written to destination. In decrypt mode it can be less than
		// the input length, so the caller must allow for the held-back block.
		return buffered;
	}

	/**
	 * update method for ciphers.
	 */
	public int update(byte[] in, int inOffset, int inLength, byte[] dest,
			int destOffset) throws CryptoException {
		return updateInternal(in, inOffset, inLength, dest, destOffset, false);
	}

	/**
	 * @return a unique identifier of this cipher. Usually it has the form of:
	 *         algorithm / mode / padding. The cipher must be initialized in
	 *         order to call this method.
	 */
	public String toString() {
		return transformation;
	}

	/**
	 * Check if the padding is correct and set and store the padding mode. Throws
	 * CryptoException if something went wrong.
	 */
	protected String setPadding(String padding) throws CryptoException {
		if (padding == null) {
			padding = "NoPadding";
		}
		// a block size of 1 marks a stream cipher
		if (blockSize == 1) {
			// stream ciphers must use NoPadding
			if (!padding.equals("NoPadding")) {
				throw new CryptoException("Stream ciphers must use NoPadding!");
			}
			paddingMode = PADDING_NONE;
		} else {
			// block ciphers
			if (padding.equals("NoPadding")) {
				paddingMode = PADDING_NONE;
			} else if (padding.equals("PKCS5Padding")) {
				paddingMode = PADDING_PKCS5;
			} else if (padding.equals("OAEP")) {
				paddingMode = PADDING_OAEP;
			} else {
				throw new CryptoException(
							"Padding must be either NoPadding, OAEP or PKCS5Padding!");
			}
		}
		return padding;
	}

	/**
	 * Check if the chaining mode is correct and set and store the chaining
	 * mode. Throws CryptoException if something went wrong.
	 */
	protected String setMode(String mode) throws CryptoException {
		int modeNum;
		if (mode == null) {
			mode = "ECB";
		}
		// a block size of 1 marks a stream cipher
		if (blockSize == 1) {
			if (!mode.equals("ECB")) {
				throw new CryptoException("Stream ciphers must use ECB!");
			}
			modeNum = Cipher.MODE_ECB;
		} else {
			if (mode.equals("ECB")) {
				modeNum = Cipher.MODE_ECB;
			} else if (mode.equals("CBC")) {
				modeNum = Cipher.MODE_CBC;
			} else {
				throw new CryptoException("Mode must be either ECB or CBC!");
			}
		}
		chainingMode = modeNum;
		return mode;
	}

	/**
	 * register the provided algorithm.
	 */
	public static void register(String algorithm, String className) {
		if (className == null) {
			// A null class name resolves to the default package. For example, "DES" becomes
			// "iaik.me.security.cipher.DES".
			className = cipherPackage + algorithm;
		}
		providers.put(algorithm, className);
	}

	public abstract void init(int mode, CryptoBag key, Object params,
			SecureRandom random) throws CryptoException;

	final public void init(int mode, CryptoBag key) throws CryptoException {
		init(mode, key, null, null);
	}

	private static void registerDefaults() {
		providers = new Hashtable(10);
		register("RC2", null);
		register("ARCFOUR", null);
		// The aliases read the class name that is already registered, so ARCFOUR, TripleDES and
		// Rijndael must be registered before RC4, DESede and AES.
		register("RC4", (String) providers.get("ARCFOUR"));
		register("DES", null);
		register("TripleDES", null);
		register("DESede", (String) providers.get("TripleDES"));
		register("IDEA", null);
		register("Rijndael", null);
		register("AES", (String) providers.get("Rijndael"));
		register("RSA", "iaik.me.security.rsa.RSA");
	}

	/**
	 * @return the lenght of the keys allowed for this cipher.
	 */
	public abstract int[] getKeyLength();

	/**
	 * @param transformation
	 *            the string describing the requested transformation
	 */
	public static Cipher getInstance(String transformation)
			throws CryptoException {

		String tmp, cipherClassName;
		Cipher c;
		Class algorithm;
		tmp = ASN1.getName(transformation);

		// default padding, mode
		String padding = null;
		String mode = null;
		// the transformation is in the form algo/mode/padding
		SimpleStringTokenizer st = new SimpleStringTokenizer(tmp, '/');
		// For example, "AES/CBC/PKCS5Padding" splits into "AES", "CBC" and "PKCS5Padding". Missing
		// parts stay null, and setMode and setPadding turn them into ECB and NoPadding.
		tmp = st.nextToken();
		// get the mode if possible
		if (st.hasMoreTokens()) {
			mode = st.nextToken();
		}
		// get padding if possible
		if (st.hasMoreTokens()) {
			padding = st.nextToken();
		}
		// all other tokens are ignored

		cipherClassName = (String) providers.get(tmp);

		algorithm = Util.loadClass(cipherClassName);
		if (algorithm == null) {
			throw new CryptoException("Algorithm " + tmp + " not available!");
		}
		try {
			c = (Cipher) algorithm.newInstance();
			// call setMode and setPadding
			mode = c.setMode(mode);
			padding = c.setPadding(padding);
			// The stored name includes the defaults that were filled in. For example, "DES"
			// becomes "DES/ECB/NoPadding".
			c.transformation = tmp + '/' + mode + '/' + padding;
			return c;
		} catch (CryptoException ce) {
			// CryptoException is rethrown unchanged so the messages from setMode and setPadding
			// reach the caller. Instantiation and cast failures are wrapped instead.
			throw ce;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}

	}

	public CryptoBag getIV() {
		if (iv == null) {
			return null;
		}
		return CryptoBag.makeIV(iv);
	}

	public int getBlockSize() {
		return blockSize;
	}

	protected void extractIV(int cipherMode, Object params, SecureRandom random)
			throws CryptoException {
		iv = null;
		CryptoBag bag = null;
		int numParams = 0;
		if (params instanceof CryptoBag) {
			bag = (CryptoBag) params;
			// Only a CryptoBag of type 2 supplies the IV. In an array, the first such bag is used.
			if (bag.getType() == 2) {
				iv = bag.getByteArray(1);
			}
		} else if (params instanceof Object[]) {
			Object[] array = (Object[]) params;
			numParams = array.length;

			for (int i = 0; i < numParams; i++) {
				Object param = array[i];
				if (param instanceof CryptoBag) {
					bag = (CryptoBag) param;
					if (bag.getType() == 2) {
						iv = bag.getByteArray(1);
						break;
					}
				}
			}
		}

		if (iv == null) {
			if (cipherMode == Cipher.DECRYPT_MODE) {
				// we always need an IV
				throw new CryptoException("IV must be specified in decrypt mode!");
			}
			if (random == null) {
				random = SecureRandom.getDefault();
			}
			// When encrypting without an IV, a random one of blockSize bytes is generated. The
			// caller must read it back with getIV to be able to decrypt.
			iv = new byte[blockSize];
			random.nextBytes(iv);
		} else {
			if (iv.length != blockSize) {
				throw new CryptoException("IV length must match block size!");
			}
		}
	}

	/*
	 * This method processes the remaining "unprocessed" data and also pads it,
	 * if required 
	 */
	public int doFinal(byte[] in, int inOffset, int inLength, byte[] dest,
			int destOffset) throws CryptoException {
		int length = updateInternal(in, inOffset, inLength, dest, destOffset, true);
		switch (paddingMode) {
			case PADDING_NONE:
				// no padding at all
				if (bufferPos != 0) {
					throw new CryptoException(
							"Total amount of data must be a multiple of blocksize for NoPadding!");
				}
				break;
			default:
				if (mode == Cipher.ENCRYPT_MODE) {
					int padValue;
					// fill up the buffer with correct values according to PKCS#5
					padValue = blockSize - bufferPos;
					while (bufferPos < blockSize) {
						buffer[bufferPos++] = (byte) padValue;
					}
					// encrypt last block, note: destOffset + length is the position
					// after the data processed so far, so now we've got to write the last block
					cryptBlock(buffer, 0, dest, destOffset + length);
					// set bufferPos to zero, so subsequent calls to doFinal aren't
					// doomed
					bufferPos = 0;
					length += blockSize;
				} else {
					int padValue;
					if (bufferPos != 0) {
						throw new CryptoException(
								"Total amount of data must be a multiple of blocksize in decrypt mode!");
					}
					// check
					if (length < blockSize) {
						throw new CryptoException("doFinal() must decrypt at "
								+ "least one block for PKCS#5 unpad!");
					}
					// The last decrypted byte gives the pad length. It must be between 1 and
					// blockSize, and that many bytes are dropped from the result.
					padValue = dest[destOffset + length - 1] & 0xFF;
					if ((padValue < 1) || (padValue > blockSize)) {
						throw new CryptoException("Invalid PKCS#5 padding: "
								+ padValue);
					}
					// unpad
					length -= padValue;
				}
				break;
		}
		return length;
	}

	/**
	 * Encrypts/decrypts the given data together with the data buffered so far
	 * in this cipher, and returns the result in a new byte array.
	 * 
	 * @param in
	 *            the source data.
	 * @return the transformed data
	 * @exception CryptoException
	 *               general exception related to this package.
	 */
	public byte[] doFinal(byte[] in) throws CryptoException {
		// generally this should be enough
		byte[] result = new byte[in.length + (blockSize << 1)];
		int length = doFinal(in, 0, in.length, result, 0);
		// The result is trimmed to the bytes actually produced, which is fewer after unpadding or
		// holding back data.
		if (length != result.length) {
			byte[] tmp = new byte[length];
			CryptoUtils.copyBlock(result, 0, tmp, 0, length);
			result = tmp;
		}
		return result;
	}

	/**
	 * The concrete subclass has to implement the actual encryption
	 * method here. This method is called, whenever a block of input data is to
	 * be encrypted/decrypted. The mode of operation (encrypt/decrypt) or
	 * blocksize are not specified in this method, therefore the byte array must
	 * have the correct length. This method is only called if the input data is
	 * a multiple of blocksize or a final block is to be processed.
	 * 
	 * @param src
	 *            the source byte array.
	 * @param srcOffset
	 *            the src offset.
	 * @param dest
	 *            the destination byte array.
	 * @param destOffset
	 *            the destination offset.
	 */
	protected void cryptBlock(byte[] src, int srcOffset, byte[] dest,
			int destOffset) throws CryptoException {
		// Every concrete cipher must override this method. The base version always throws.
		throw new CryptoException("Not implemented");
	}

	protected Cipher(int blockSize) {
		this.blockSize = blockSize;
		// The buffer holds exactly one block. A block size of 1 makes the cipher a stream cipher
		// for setMode and setPadding.
		buffer = new byte[blockSize];
	}

}
