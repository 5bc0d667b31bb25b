package app.runtime;

import com.kogantiaditya.desktoppet.MainActivity;

/** Refreshes MainActivity's status; posted with a delay after the service is
 *  stopped. */
public final class ActivityActionTask implements Runnable {
    /** Which caller posted this; every kind refreshes the same way. */
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.refreshStatus();
    }
}
