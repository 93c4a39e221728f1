package rs.garvilio.apr.nexu.ui.wizard;

import javafx.application.Platform;

import rs.garvilio.apr.nexu.ui.operations.UserCancelException;

/**
 * Lets a worker thread run code on the JavaFX thread and block until the FX side calls signalEnd
 * or signalCancel.
 */
public abstract class GuiOperation {
    
    private Object guiLock = new Object();
    private boolean ended;
    protected Object operationResult;
    
    /**
     * Must not be called on the FX thread: it would block the thread that has to run the runnable.
     */
    protected void runFXandWait(Runnable runnable) throws InterruptedException {
        synchronized (guiLock) {
            ended = false;
            Platform.runLater(runnable);
            waitEnd();
        }
    }

    private void waitEnd() throws InterruptedException {
        synchronized (guiLock) {
            // Only signalEnd or signalCancel sets the flag, cleared before the runnable was posted,
            // so a wakeup without either waits again; signalEnd must come from the posted
            // runnable or a later event.
            while (!ended) {
                guiLock.wait();
            }
            // A UserCancelException passed to signalEnd aborts whatever step was waiting.
            if (operationResult instanceof UserCancelException) {
                throw (UserCancelException)operationResult;
            }
        }
    }

    public void signalEnd(Object value) {
        operationResult = value;
        synchronized (guiLock) {
            ended = true;
            guiLock.notify();
        }
    }

    /**
     * Wakes the waiter without changing the result, so it continues as if the step ended normally.
     */
    public void signalCancel() {
        synchronized (guiLock) {
            ended = true;
            guiLock.notify();
        }
    }
    
}
