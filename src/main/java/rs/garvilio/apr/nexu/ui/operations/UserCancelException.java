/*
 * Unchecked exception that a step's wait rethrows when the user cancels.
 */
package rs.garvilio.apr.nexu.ui.operations;

public class UserCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserCancelException(String msg) {
        super(msg);
    }
}
