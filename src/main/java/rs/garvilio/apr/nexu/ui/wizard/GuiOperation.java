package rs.garvilio.apr.nexu.ui.wizard;

import javafx.application.Platform;

import rs.garvilio.apr.nexu.ui.operations.UserCancelException;

/**
 * Lets a worker thread run code on the JavaFX thread and block until the FX side calls signalEnd
 * or signalCancel.
 */
public abstract class GuiOperation {
    
    private Object guiLock = new Object();
    protected Object operationResult;
    
    /**
     * Must not be called on the FX thread: it would block the thread that has to run the runnable.
     */
    protected void runFXandWait(Runnable runnable) throws InterruptedException {
        synchronized (guiLock) {
            Platform.runLater(runnable);
            waitEnd();
        }
    }

    private void waitEnd() throws InterruptedException {
        synchronized (guiLock) {
            // A notify sent before this wait starts is lost, so signalEnd must come from the
            // posted runnable or a later event.
            guiLock.wait();
            // A UserCancelException passed to signalEnd aborts whatever step was waiting.
            if (operationResult instanceof UserCancelException) {
                throw (UserCancelException)operationResult;
            }
        }
    }

    public void signalEnd(Object value) {
        operationResult = value;
        synchronized (guiLock) {
            guiLock.notify();
        }
    }

    /**
     * Wakes the waiter without changing the result, so it continues as if the step ended normally.
     */
    public void signalCancel() {
        synchronized (guiLock) {
            guiLock.notify();
        }
    }
    
}
