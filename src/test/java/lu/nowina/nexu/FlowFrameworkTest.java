/*
 * Checks two framework rules. Flow.execute catches an exception that escapes process and returns a
 * failed Execution with EXCEPTION status, carrying that same exception object in its feedback.
 * EnvironmentInfo, built from a PlatformInfo, reports the OS family and the OS name unchanged.
 */
package lu.nowina.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import lu.nowina.nexu.api.EnvironmentInfo;
import lu.nowina.nexu.api.Execution;
import lu.nowina.nexu.api.NexuAPI;
import lu.nowina.nexu.api.OS;
import lu.nowina.nexu.api.flow.BasicOperationStatus;
import lu.nowina.nexu.flow.Flow;

import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.model.PlatformInfo;

/**
 * Flow and platform rules of the framework layer.
 */
class FlowFrameworkTest {

	@Test
	void executeTurnsAnEscapingExceptionIntoAFailedExecution() {
		IllegalStateException boom = new IllegalStateException("boom");
		// The anonymous flow throws from process, the step that execute wraps.
		Flow<String, String> flow = new Flow<String, String>(null, null) {
			@Override
			protected Execution<String> process(NexuAPI api, String input) {
				throw boom;
			}
		};
		Execution<String> execution = flow.execute(null, "in");
		assertFalse(execution.isSuccess());
		assertEquals(BasicOperationStatus.EXCEPTION, execution.getError());
		assertSame(boom, execution.getFeedback().getException());
	}

	@Test
	void environmentMapsTheOsNameToItsFamily() {
		// SunOS belongs to no known family and must map to NOT_RECOGNIZED.
		String[][] cases = {{"Windows 10", "WINDOWS"}, {"Linux", "LINUX"}, {"Mac OS X", "MACOSX"}, {"SunOS", "NOT_RECOGNIZED"}};
		for (String[] c : cases) {
			PlatformInfo info = new PlatformInfo();
			info.setOsName(c[0]);
			// The family is derived from the name first; EnvironmentInfo reads both values from
			// the PlatformInfo.
			info.setOsFamily(rs.garvilio.apr.nexu.model.OSFamily.forOSName(c[0]));
			EnvironmentInfo env = new EnvironmentInfo(info);
			assertEquals(OS.valueOf(c[1]), env.getOs(), c[0]);
			assertEquals(c[0], env.getOsName());
		}
	}
}
