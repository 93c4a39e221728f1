package lu.nowina.nexu.api;

import rs.garvilio.apr.nexu.model.PlatformInfo;

/**
 * The platform the program runs on, as the signature controller picks token connections by it.
 */
public class EnvironmentInfo {

	private final OS os;

	private final String osName;

	/**
	 * Takes the OS name as it is and maps the platform's family to an OS; a family without an OS
	 * gives NOT_RECOGNIZED.
	 */
	public EnvironmentInfo(PlatformInfo platformInfo) {
		this.osName = platformInfo.getOsName();
		// This is checked first because a switch on a null enum throws NullPointerException.
		if (platformInfo.getOsFamily() == null) {
			this.os = OS.NOT_RECOGNIZED;
		} else {
			switch (platformInfo.getOsFamily()) {
			case WINDOWS:
				this.os = OS.WINDOWS;
				break;
			case LINUX:
				this.os = OS.LINUX;
				break;
			case MACOSX:
				this.os = OS.MACOSX;
				break;
			// Any other family maps to NOT_RECOGNIZED.
			default:
				this.os = OS.NOT_RECOGNIZED;
			}
		}
	}

	public OS getOs() {
		return os;
	}

	public String getOsName() {
		return osName;
	}

}
