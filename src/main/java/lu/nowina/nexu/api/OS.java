package lu.nowina.nexu.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Platform families; the CA database's family attribute names them by the same text as the
 * constants.
 */
@XmlType(name = "os")
@XmlEnum
public enum OS {

	@XmlEnumValue("WINDOWS")
	WINDOWS,

	@XmlEnumValue("LINUX")
	LINUX,

	@XmlEnumValue("MACOSX")
	MACOSX,

	/**
	 * EnvironmentInfo gives this for a null family or any family it does not map.
	 */
	@XmlEnumValue("NOT_RECOGNIZED")
	NOT_RECOGNIZED;

}
