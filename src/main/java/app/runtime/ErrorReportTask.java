/*
 * FileImportTask posts this to the main thread when an import throws. It calls the bound callback
 * with false and the exception's message.
 */
package app.runtime;

/** Replies with a failure for an exception, falling back to a generic message
 *  when it has none. */
public final class ErrorReportTask implements Runnable {
    public final int kind;
    public final BridgeResultCallback callback;
    public final Exception error;

    public ErrorReportTask(BridgeResultCallback callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        // Both branches behave the same: kind 0 and every other value report the same failure.
        switch (kind) {
            case 0: {
                Boolean bool = Boolean.FALSE;
                String message = this.error.getMessage();
                if (message == null) {
                    message = "Couldn't read that file.";
                }
                // The callback resolves the page's waiting request with success false and this
                // text as the reply.
                this.callback.invoke(bool, message);
                break;
            }
            default: {
                Boolean bool = Boolean.FALSE;
                String message = this.error.getMessage();
                if (message == null) {
                    message = "Couldn't read that file.";
                }
                this.callback.invoke(bool, message);
                break;
            }
        }
    }
}
