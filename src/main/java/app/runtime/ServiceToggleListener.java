package app.runtime;

import android.content.Intent;
import android.view.View;

import com.kogantiaditya.desktoppet.MainActivity;
import com.kogantiaditya.desktoppet.PetService;

/** Start/stop button tapped: stop the overlay service if it's running and
 *  refresh the status shortly after, otherwise ask the activity to start it. */
public final class ServiceToggleListener implements View.OnClickListener {
    public final MainActivity activity;

    public ServiceToggleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (PetService.running) {
            this.activity.awaitingOverlayPermission = false;
            this.activity.stopService(new Intent(this.activity, (Class<?>) PetService.class));
            this.activity.status.postDelayed(new ActivityActionTask(this.activity, 1), 300L);
        } else {
            this.activity.requestOverlayAndStart();
        }
    }
}
