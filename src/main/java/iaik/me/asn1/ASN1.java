package iaik.me.asn1;

import iaik.me.security.BigInteger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A DER encoded ASN.1 value, parsed from its bytes or built from a type and a Java value, with a
 * registry of object identifier names.
 * <p>
 * The type of a universal value is its tag number (2 INTEGER, 3 BIT STRING, 4 OCTET STRING, 5
 * NULL, 6 OBJECT IDENTIFIER, 16 SEQUENCE, ...); a context specific tag [n] is
 * <code>Integer.MIN_VALUE + n</code>, an application tag [APPLICATION n] is
 * <code>0x40000000 + n</code> and a private one <code>0xC0000000 + n</code>. A constructed value
 * holds a Vector of ASN1 elements, a primitive one its content bytes. A parsed value keeps its
 * original bytes and encodes to them until an element is added to it.
 */
public class ASN1 {

	public static final int INTEGER = 2;
	public static final int BIT_STRING = 3;
	public static final int OCTET_STRING = 4;
	public static final int SEQUENCE = 16;

	/** the class bits of a type: 0 universal, then application, context specific, private */
	private static final int CLASS_MASK = 0xC0000000;

	/** OID to name */
	private static Hashtable names;
	/** name to OID */
	private static Hashtable oids;

	private int type;
	/** the content bytes of a primitive value, null if constructed */
	private byte[] content;
	/** the elements of a constructed value, null if primitive */
	private Vector elements;
	/** the original bytes of a parsed value; cleared when the value changes */
	private byte[] encoding;

	static {
		names = new Hashtable();
		oids = new Hashtable();
		register("1.2.840.113549.1.1.1", "RSA");
		register("1.2.840.113549.1.1.7", "RSAES-OAEP");
		register("1.2.840.113549.1.1.8", "MGF1");
		register("1.2.840.113549.1.1.9", "pSpecified");
		register("1.2.840.113549.1.1.10", "RSASSA-PSS");
		register("1.2.840.113549.1.1.2", "MD2withRSA");
		register("1.2.840.113549.1.1.4", "MD5withRSA");
		register("1.2.840.113549.1.1.5", "SHA1withRSA");
		register("1.2.840.113549.1.1.14", "SHA224withRSA");
		register("1.2.840.113549.1.1.11", "SHA256withRSA");
		register("1.3.36.3.3.1.2", "RIPEMD160withRSA");
		register("1.2.840.10040.4.1", "DSA");
		register("1.2.840.10040.4.3", "SHA1withDSA");
		register("1.2.840.113549.1.3.1", "DH");
		register("1.2.840.113549.2.2", "MD2");
		register("1.2.840.113549.2.5", "MD5");
		// "SHA" stays a name for SHA-1, the OID is named "SHA1"
		register("1.3.14.3.2.26", "SHA");
		register("1.3.14.3.2.26", "SHA1");
		register("2.16.840.1.101.3.4.2.4", "SHA224");
		register("2.16.840.1.101.3.4.2.1", "SHA256");
		register("1.3.36.3.2.1", "RIPEMD160");
		register("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");
	}

	/**
	 * Parses one DER value that fills the given bytes.
	 */
	public ASN1(byte[] der) throws IOException {
		this(new ByteArrayInputStream(der));
	}

	/**
	 * Reads exactly one DER value from the stream.
	 */
	public ASN1(InputStream is) throws IOException {
		// Every tag and length byte read is copied here, so a parsed value can keep its exact
		// input encoding.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int first = is.read();
		if (first < 0) {
			throw new EOFException("No ASN.1 value!");
		}
		header.write(first);
		// The low five bits are the tag number; 0x1F means the number follows in base-128 bytes.
		int number = first & 0x1F;
		if (number == 0x1F) {
			// high tag number form, seven bits a byte
			number = 0;
			int b;
			do {
				b = readByte(is, header);
				// This is checked before shifting. 0x3FFFFFFF >> 7 is 0x7FFFFF, so the number
				// stays within 30 bits and never reaches the class bits at the top of the type.
				if (number > (0x3FFFFFFF >> 7)) {
					throw new IOException("ASN.1 tag number too large!");
				}
				number = (number << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
		}
		// A length byte below 0x80 is the length itself.
		int length = readByte(is, header);
		if (length == 0x80) {
			throw new IOException("Indefinite length is not DER!");
		}
		// In the long form the low seven bits count the length bytes that follow, e.g. 0x82 0x01
		// 0x2C is 300.
		if (length > 0x80) {
			int count = length & 0x7F;
			if (count > 4) {
				throw new IOException("ASN.1 length too large!");
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | readByte(is, header);
			}
			// Four length bytes with the top bit set overflow to a negative int.
			if (length < 0) {
				throw new IOException("ASN.1 length too large!");
			}
		}
		// For an in-memory stream, a length past the remaining bytes fails here, before a buffer
		// that large is allocated. Other streams fail in readFully with EOFException.
		if (is instanceof ByteArrayInputStream && length > is.available()) {
			throw new EOFException("ASN.1 value longer than its input!");
		}
		byte[] body = new byte[length];
		new DataInputStream(is).readFully(body);

		// The class bits 0xC0 of the tag byte move to the top of the int. 0xA0, a constructed [0],
		// gives Integer.MIN_VALUE + 0, and 0x30 gives 16.
		type = number | ((first & 0xC0) << 24);
		// Bit 0x20 marks a constructed value. Its body is parsed into elements until no bytes are
		// left, and an element running past the body throws.
		if ((first & 0x20) != 0) {
			elements = new Vector();
			ByteArrayInputStream in = new ByteArrayInputStream(body);
			while (in.available() > 0) {
				elements.addElement(new ASN1(in));
			}
		} else {
			content = body;
		}
		header.write(body, 0, body.length);
		// Header plus body is the exact input, which getEncoded returns until the value changes.
		encoding = header.toByteArray();
	}

	private static int readByte(InputStream is, ByteArrayOutputStream copy) throws IOException {
		int b = is.read();
		if (b < 0) {
			throw new EOFException("ASN.1 value cut short!");
		}
		copy.write(b);
		return b;
	}

	/**
	 * Builds a value. A Vector gives a constructed value with those elements (used as given, not
	 * copied) and an ASN1 one with that single element; with a tagged type this is an explicit
	 * tag. A tagged type with a byte[], BigInteger or String wraps it explicitly as OCTET STRING,
	 * INTEGER or OBJECT IDENTIFIER. Otherwise the value gives the content: byte[] (for a BIT
	 * STRING without unused bits), BigInteger, String (an OID or its registered name for type 6,
	 * text for the string types) or null (empty content, an empty SEQUENCE or SET).
	 *
	 * @throws IllegalArgumentException if the value has no encoding for the type
	 */
	public ASN1(int type, Object value) {
		this.type = type;
		// The caller's Vector becomes the element list, so later changes to it show in this value.
		if (value instanceof Vector) {
			elements = (Vector) value;
		} else if (value instanceof ASN1) {
			elements = new Vector(1);
			elements.addElement(value);
		} else if ((type & CLASS_MASK) != 0 && value != null) {
			int inner;
			if (value instanceof byte[]) {
				inner = OCTET_STRING;
			} else if (value instanceof BigInteger) {
				inner = INTEGER;
			} else if (value instanceof String) {
				inner = 6;
			} else {
				throw new IllegalArgumentException("No ASN.1 type for " + value.getClass().getName());
			}
			elements = new Vector(1);
			elements.addElement(new ASN1(inner, value));
		} else if (value == null && (type == SEQUENCE || type == 17)) {
			elements = new Vector();
		} else {
			content = contentOf(type, value);
		}
	}

	private static byte[] contentOf(int type, Object value) {
		if (value == null) {
			return new byte[0];
		}
		if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			// Only BIT STRING changes the bytes; other types use the array as given, not copied.
			if (type != BIT_STRING) {
				return bytes;
			}
			// no unused bits
			byte[] bits = new byte[bytes.length + 1];
			// The leading zero counts the unused bits, so {0xAB} becomes {0x00, 0xAB}.
			System.arraycopy(bytes, 0, bits, 1, bytes.length);
			return bits;
		}
		if (value instanceof BigInteger) {
			return ((BigInteger) value).toByteArray(true);
		}
		if (value instanceof String) {
			String s = (String) value;
			switch (type) {
				case 6:
					return encodeObjectId(getObjectId(s));
				case 12:
					return s.getBytes(StandardCharsets.UTF_8);
				case 30:
					return s.getBytes(StandardCharsets.UTF_16BE);
				default:
					// The other string and time types take one byte a character; characters above
					// 0xFF become '?'.
					return s.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new IllegalArgumentException("No ASN.1 encoding for " + value.getClass().getName());
	}

	/**
	 * @return an empty SEQUENCE with room for the given number of elements
	 */
	public static ASN1 makeSequence(int size) {
		return new ASN1(SEQUENCE, new Vector(size));
	}

	/**
	 * @param oidOrName the algorithm's OID or registered name
	 * @param params    the parameters, or null for an ASN.1 NULL
	 * @return the AlgorithmIdentifier SEQUENCE { OBJECT IDENTIFIER, parameters }
	 */
	public static ASN1 makeAlgorithmId(String oidOrName, ASN1 params) {
		ASN1 result = makeSequence(2);
		result.addElement(new ASN1(6, oidOrName));
		result.addElement(params != null ? params : new ASN1(5, null));
		return result;
	}

	/**
	 * @return the OID of a registered name; an OID is returned as it is
	 * @throws IllegalArgumentException if it is neither
	 */
	public static String getObjectId(String nameOrOid) {
		// A registered name is tried first; anything else must look like a dotted OID.
		String oid = (String) oids.get(nameOrOid);
		if (oid != null) {
			return oid;
		}
		if (isObjectId(nameOrOid)) {
			return nameOrOid;
		}
		throw new IllegalArgumentException("Unknown object identifier name: " + nameOrOid);
	}

	/**
	 * @return the registered name of an OID; names, unknown OIDs and other strings (such as
	 *         "RSA/ECB/PKCS1Padding") are returned as they are
	 */
	public static String getName(String oidOrName) {
		if (oidOrName == null) {
			return null;
		}
		String name = (String) names.get(oidOrName);
		return name != null ? name : oidOrName;
	}

	/**
	 * Registers a name for an OID; the OID then has this name, and the name stands for the OID.
	 */
	public static void register(String oid, String name) {
		// A later name for the same OID replaces the name getName returns, while the earlier name
		// still maps to the OID.
		names.put(oid, name);
		oids.put(name, oid);
	}

	private static boolean isObjectId(String s) {
		// Digits in at least two dot-separated arcs with none empty: "1.2" passes, while "1", "1."
		// and ".1" do not.
		int arcs = 0;
		int digits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') {
				if (digits == 0) {
					return false;
				}
				arcs++;
				digits = 0;
			} else if (c >= '0' && c <= '9') {
				digits++;
			} else {
				return false;
			}
		}
		return digits > 0 && arcs > 0;
	}

	private static byte[] encodeObjectId(String oid) {
		// The OID comes from getObjectId, so it has at least two numeric arcs.
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the first two arcs share one number: 40 * first + second
		java.math.BigInteger first = new java.math.BigInteger(arcs[0])
				.multiply(java.math.BigInteger.valueOf(40)).add(new java.math.BigInteger(arcs[1]));
		// For example, 1.2.840 gives 42, then 840 as 0x86 0x48.
		writeBase128(out, first);
		for (int i = 2; i < arcs.length; i++) {
			writeBase128(out, new java.math.BigInteger(arcs[i]));
		}
		return out.toByteArray();
	}

	private static void writeBase128(ByteArrayOutputStream out, java.math.BigInteger value) {
		// Seven bits go in a byte, with at least one byte for zero; 840 has 10 bits and takes 2
		// bytes. Every byte but the last has the high bit set.
		int count = Math.max(1, (value.bitLength() + 6) / 7);
		for (int i = count - 1; i >= 0; i--) {
			int b = value.shiftRight(7 * i).intValue() & 0x7F;
			out.write(i > 0 ? b | 0x80 : b);
		}
	}

	private static String decodeObjectId(byte[] bytes) throws IOException {
		// An empty value, or a last byte with the high bit set, leaves an arc unfinished.
		if (bytes.length == 0 || (bytes[bytes.length - 1] & 0x80) != 0) {
			throw new IOException("Invalid OBJECT IDENTIFIER encoding!");
		}
		StringBuffer sb = new StringBuffer();
		java.math.BigInteger arc = java.math.BigInteger.ZERO;
		for (int i = 0; i < bytes.length; i++) {
			arc = arc.shiftLeft(7).or(java.math.BigInteger.valueOf(bytes[i] & 0x7F));
			if ((bytes[i] & 0x80) == 0) {
				if (sb.length() == 0) {
					// The first number holds two arcs. Below 80 it splits by 40, so 42 is 1.2.
					// From 80 up the top arc is 2 and the rest is the second arc, so 85 is 2.5.
					int top = arc.compareTo(java.math.BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
					sb.append(top).append('.').append(arc.subtract(java.math.BigInteger.valueOf(40 * top)));
				} else {
					sb.append('.').append(arc);
				}
				arc = java.math.BigInteger.ZERO;
			}
		}
		return sb.toString();
	}

	/**
	 * @return the DER encoding; for a parsed value that has not changed, its original bytes
	 */
	public byte[] getEncoded() {
		if (encoding != null) {
			// This is a copy, so callers cannot change the stored encoding.
			return encoding.clone();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return out.toByteArray();
	}

	private void writeTo(ByteArrayOutputStream out) {
		// An unchanged parsed element writes its original bytes, even inside a rebuilt value.
		if (encoding != null) {
			out.write(encoding, 0, encoding.length);
			return;
		}
		byte[] body = content;
		if (elements != null) {
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			for (int i = 0; i < elements.size(); i++) {
				((ASN1) elements.elementAt(i)).writeTo(inner);
			}
			body = inner.toByteArray();
		}
		// The class bits move back down to the top of the tag byte, and 0x20 marks a constructed
		// value.
		int tagByte = ((type & CLASS_MASK) >>> 24) | (elements != null ? 0x20 : 0);
		int number = getTypeOnly();
		// Tag numbers from 31 up need the 0x1F escape followed by base-128 bytes.
		if (number < 0x1F) {
			out.write(tagByte | number);
		} else {
			out.write(tagByte | 0x1F);
			writeBase128(out, java.math.BigInteger.valueOf(number));
		}
		int length = body.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			// This is the fewest bytes that hold the length: 300 needs 2, written 0x82 0x01 0x2C.
			int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				// write keeps only the low eight bits of each shifted value.
				out.write(length >>> (8 * i));
			}
		}
		out.write(body, 0, body.length);
	}

	/**
	 * Appends an element to a constructed value. A parsed value then encodes anew; the values
	 * that hold it keep their original bytes.
	 */
	public void addElement(ASN1 element) {
		if (elements == null) {
			throw new IllegalStateException("Not a constructed ASN.1 value!");
		}
		elements.addElement(element);
		// Only this value encodes anew; a value holding it keeps its cached bytes.
		encoding = null;
	}

	/**
	 * @return the type with its class: the tag number for universal types, Integer.MIN_VALUE + n
	 *         for the context specific tag [n]
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the tag number without its class, e.g. n for [n]
	 */
	public int getTypeOnly() {
		return type & ~CLASS_MASK;
	}

	/**
	 * @return the number of elements, 0 for a primitive value
	 */
	public int getSize() {
		return elements == null ? 0 : elements.size();
	}

	/**
	 * @return the element at the index, or null if there is none
	 */
	public ASN1 getElementAt(int index) {
		if (elements == null || index < 0 || index >= elements.size()) {
			return null;
		}
		return (ASN1) elements.elementAt(index);
	}

	/**
	 * @return the value inside an explicit tag (the first element)
	 */
	public ASN1 gvASN1() throws IOException {
		// A primitive or empty value has nothing inside.
		if (getSize() == 0) {
			throw new IOException("No ASN.1 value inside " + this);
		}
		return getElementAt(0);
	}

	/**
	 * The value that the gv methods read: an explicit tag hands on to the value inside it.
	 */
	private ASN1 inner() {
		ASN1 v = this;
		// Only tags with exactly one element unwrap, repeatedly for nested tags. An implicitly
		// tagged primitive stays as it is, which is why the gv methods accept tagged types.
		while ((v.type & CLASS_MASK) != 0 && v.getSize() == 1) {
			v = v.getElementAt(0);
		}
		return v;
	}

	private static byte[] contentOf(ASN1 v) throws IOException {
		if (v.content == null) {
			throw new IOException("Not a primitive ASN.1 value: " + v);
		}
		return v.content;
	}

	/**
	 * @return the bytes of an OCTET STRING or the bits of a BIT STRING
	 */
	public byte[] gvByteArray() throws IOException {
		ASN1 v = inner();
		byte[] c = contentOf(v);
		if (v.type == BIT_STRING) {
			if (c.length == 0) {
				throw new IOException("Invalid BIT STRING encoding!");
			}
			byte[] bits = new byte[c.length - 1];
			System.arraycopy(c, 1, bits, 0, bits.length);
			return bits;
		}
		return c.clone();
	}

	/**
	 * @return the value of an INTEGER or ENUMERATED
	 */
	public BigInteger gvBigInteger() throws IOException {
		ASN1 v = inner();
		byte[] c = contentOf(v);
		// A tagged value is taken as an implicit INTEGER. Universal types must be INTEGER or
		// ENUMERATED (10).
		if ((v.type & CLASS_MASK) == 0 && v.type != INTEGER && v.type != 10) {
			throw new IOException("Not an INTEGER: " + v);
		}
		// Empty content is no valid INTEGER.
		if (c.length == 0) {
			throw new IOException("Invalid INTEGER encoding!");
		}
		return new BigInteger(c);
	}

	/**
	 * @return the value of an INTEGER or ENUMERATED that fits an int
	 */
	public int gvInt() throws IOException {
		BigInteger value = gvBigInteger();
		// Values needing more than 31 bits are rejected so intValue does not cut them.
		if (value.bitLength() > 31) {
			throw new IOException("INTEGER too large for an int: " + value);
		}
		return value.intValue();
	}

	/**
	 * @return the OBJECT IDENTIFIER in dotted form
	 */
	public String gvObjectId() throws IOException {
		ASN1 v = inner();
		if (v.type != 6) {
			throw new IOException("Not an OBJECT IDENTIFIER: " + v);
		}
		return decodeObjectId(contentOf(v));
	}

	/**
	 * @return the text of a string or time type, or an OBJECT IDENTIFIER in dotted form
	 */
	public String gvString() throws IOException {
		ASN1 v = inner();
		byte[] c = contentOf(v);
		// An implicitly tagged string has no known type and is read as one byte a character.
		if ((v.type & CLASS_MASK) != 0) {
			return new String(c, StandardCharsets.ISO_8859_1);
		}
		switch (v.type) {
			case 6:
				return decodeObjectId(c);
			case 12:
				return new String(c, StandardCharsets.UTF_8);
			case 30:
				return new String(c, StandardCharsets.UTF_16BE);
			case 28:
				// The charset is named by a string, so a missing charset surfaces as
				// UnsupportedEncodingException, an IOException.
				return new String(c, "UTF-32BE");
			case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27:
				return new String(c, StandardCharsets.ISO_8859_1);
			default:
				throw new IOException("Not a string: " + v);
		}
	}

	/**
	 * @return the time of a UTCTime (YYMMDDhhmm[ss], years from 1950 to 2049) or GeneralizedTime
	 *         (YYYYMMDDhh[mm[ss[.fff]]]), each with Z or +hhmm/-hhmm; a GeneralizedTime
	 *         without a zone is local time
	 */
	public Date gvDate() throws IOException {
		ASN1 v = inner();
		if (v.type != 23 && v.type != 24) {
			throw new IOException("Not a time: " + v);
		}
		boolean utc = v.type == 23;
		String s = new String(contentOf(v), StandardCharsets.ISO_8859_1);
		try {
			int pos = utc ? 2 : 4;
			int year = Integer.parseInt(s.substring(0, pos));
			if (utc) {
				// Two-digit years 00 to 49 are 2000 to 2049, and 50 to 99 are 1950 to 1999.
				year += year < 50 ? 2000 : 1900;
			}
			int month = Integer.parseInt(s.substring(pos, pos + 2));
			int day = Integer.parseInt(s.substring(pos + 2, pos + 4));
			int hour = Integer.parseInt(s.substring(pos + 4, pos + 6));
			pos += 6;
			int minute = 0, second = 0, millis = 0;
			// Minutes, then seconds, are optional; a non-digit here starts the zone.
			if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
				minute = Integer.parseInt(s.substring(pos, pos + 2));
				pos += 2;
				if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
					second = Integer.parseInt(s.substring(pos, pos + 2));
					pos += 2;
					// Only GeneralizedTime takes a fraction, after the seconds, marked by '.' or
					// ','.
					if (!utc && pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
						pos++;
						int start = pos;
						while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
							pos++;
						}
						// The digits are padded and cut to three, so ".5" is 500 ms and ".123456"
						// is 123 ms.
						millis = Integer.parseInt((s.substring(start, pos) + "00").substring(0, 3));
					}
				}
			}
			TimeZone zone;
			if (pos == s.length()) {
				if (utc) {
					throw new IOException("UTCTime without time zone: " + s);
				}
				// A GeneralizedTime without a zone takes the JVM's default time zone.
				zone = TimeZone.getDefault();
			} else if (s.charAt(pos) == 'Z' && pos + 1 == s.length()) {
				zone = TimeZone.getTimeZone("UTC");
			} else if ((s.charAt(pos) == '+' || s.charAt(pos) == '-') && pos + 5 == s.length()) {
				// This fails on a non-numeric offset, and the failure is caught below. "+0130"
				// becomes GMT+01:30.
				Integer.parseInt(s.substring(pos + 1));
				zone = TimeZone.getTimeZone("GMT" + s.substring(pos, pos + 3) + ":" + s.substring(pos + 3));
			} else {
				throw new IOException("Invalid time: " + s);
			}
			Calendar calendar = Calendar.getInstance(zone);
			// The calendar is not lenient, so month 13 or day 32 throws in getTime instead of
			// rolling over.
			calendar.setLenient(false);
			// Clearing all fields keeps any part of the current time out of the result.
			calendar.clear();
			calendar.set(year, month - 1, day, hour, minute, second);
			calendar.set(Calendar.MILLISECOND, millis);
			return calendar.getTime();
		} catch (RuntimeException e) {
			throw new IOException("Invalid time: " + s);
		}
	}

	/**
	 * @return the elements of a constructed value (not a copy)
	 */
	public Vector gvVector() throws IOException {
		if (elements == null) {
			throw new IOException("Not a constructed ASN.1 value: " + this);
		}
		return elements;
	}

	/**
	 * @return the OID, in dotted form, of an AlgorithmIdentifier
	 */
	public String gvAlgorithm() throws IOException {
		// Only the first element is read as the OID; the parameters are not looked at.
		if (type != SEQUENCE || getSize() == 0) {
			throw new IOException("Not an AlgorithmIdentifier: " + this);
		}
		return getElementAt(0).gvObjectId();
	}

	/**
	 * @return a readable dump of the value, one line an element
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		dump(sb, "");
		return sb.toString();
	}

	private void dump(StringBuffer sb, String indent) {
		sb.append(indent).append(typeName());
		if (elements != null) {
			sb.append(" {\n");
			for (int i = 0; i < elements.size(); i++) {
				((ASN1) elements.elementAt(i)).dump(sb, indent + "  ");
				sb.append('\n');
			}
			sb.append(indent).append('}');
			return;
		}
		// A value that fails to decode as its type falls back to hex.
		try {
			switch (type) {
				case INTEGER:
				case 10:
					sb.append(' ').append(gvBigInteger());
					return;
				case 6:
					String oid = gvObjectId();
					sb.append(' ').append(oid);
					// A name is added only for a registered OID.
					if (!getName(oid).equals(oid)) {
						sb.append(" (").append(getName(oid)).append(')');
					}
					return;
				case 5:
					return;
				case 12: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 30:
					sb.append(" \"").append(gvString()).append('"');
					return;
				default:
					break;
			}
		} catch (IOException e) {
			// shown as hex below
		}
		sb.append(' ');
		// Each byte becomes two lowercase hex digits.
		for (int i = 0; i < content.length; i++) {
			sb.append(Character.forDigit((content[i] >> 4) & 0xF, 16)).append(Character.forDigit(content[i] & 0xF, 16));
		}
	}

	private String typeName() {
		int number = getTypeOnly();
		switch (type & CLASS_MASK) {
			// Context specific is Integer.MIN_VALUE, the class bits 0x80 shifted up.
			case Integer.MIN_VALUE:
				return "[" + number + "]";
			case 0x40000000:
				return "[APPLICATION " + number + "]";
			case 0xC0000000:
				return "[PRIVATE " + number + "]";
			default:
				break;
		}
		switch (type) {
			case 1: return "BOOLEAN";
			case INTEGER: return "INTEGER";
			case BIT_STRING: return "BIT STRING";
			case OCTET_STRING: return "OCTET STRING";
			case 5: return "NULL";
			case 6: return "OBJECT IDENTIFIER";
			case 10: return "ENUMERATED";
			case 12: return "UTF8String";
			case SEQUENCE: return "SEQUENCE";
			case 17: return "SET";
			case 19: return "PrintableString";
			case 22: return "IA5String";
			case 23: return "UTCTime";
			case 24: return "GeneralizedTime";
			case 30: return "BMPString";
			default: return "[UNIVERSAL " + number + "]";
		}
	}
}
