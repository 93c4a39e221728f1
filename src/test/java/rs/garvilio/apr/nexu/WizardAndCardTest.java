package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;

import lu.nowina.nexu.api.OS;

import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.model.OSArch;
import rs.garvilio.apr.nexu.model.xml.TokenConnectionInfo;
import rs.garvilio.apr.nexu.smartcard.DetectedCard;
import rs.garvilio.apr.nexu.util.WizardIterator;

/**
 * Wizard stepping, the CA database's platform attributes and the ATR text form.
 */
class WizardAndCardTest {

	@Test
	void previousGivesTheStepBeforeTheCurrentOne() {
		WizardIterator<String> steps = new WizardIterator<>(Arrays.asList("a", "b", "c").listIterator());
		assertThrows(NoSuchElementException.class, steps::previous);
		assertEquals("a", steps.next());
		assertThrows(NoSuchElementException.class, steps::previous);
		assertEquals("b", steps.next());
		assertEquals("c", steps.next());
		assertEquals("b", steps.previous());
		assertEquals("a", steps.previous());
		assertEquals("b", steps.next());
	}

	@Test
	void platformFamilyAndArchReadFromXml() throws Exception {
		String xml = "<platform family=\"LINUX\"><pkcs11 arch=\"AMD64\"><alias>a</alias>"
				+ "<lib>/usr/lib/p11.so</lib><slot>2</slot></pkcs11></platform>";
		TokenConnectionInfo info = (TokenConnectionInfo) JAXBContext.newInstance(TokenConnectionInfo.class)
				.createUnmarshaller().unmarshal(new StringReader(xml));
		assertEquals(OS.LINUX, info.getFamily());
		assertEquals(OSArch.AMD64, info.getPkcs11ConnectionList().get(0).getArch());
		assertEquals(OSArch.AMD64, OSArch.forOSArch("x86_64"));
	}

	@Test
	void atrIsUpperCaseHexWithoutSeparators() {
		assertEquals("3B8F800180", new DetectedCard(new byte[] {0x3b, (byte) 0x8f, (byte) 0x80, 0x01, (byte) 0x80}).getAtr());
	}
}
