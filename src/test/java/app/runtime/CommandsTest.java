/*
 * Sends bridge commands as the pages would and checks their effects. Pet actions hide, show and
 * quit the pet service. Settings and licence commands open MainActivity as a new task, the licence
 * one with a licence extra, and settings:close finishes the activity.
 */
package app.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.kogantiaditya.desktoppet.MainActivity;
import com.kogantiaditya.desktoppet.PetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    @Test
    public void petActionsHideShowAndQuitThePet() throws Exception {
        var page = Pages.open().page.webView;
        var service = Robolectric.setupService(PetService.class);
        Pages.send(page, "pet:action", "hide");
        assertEquals(View.GONE, service.webView.getVisibility());
        Pages.send(page, "pet:action", "show");
        assertEquals(View.VISIBLE, service.webView.getVisibility());
        // Quitting stops the service rather than only hiding it.
        Pages.send(page, "pet:action", "quit");
        assertEquals(PetService.class.getName(),
                shadowOf(service.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void opensTheAppAndClosesIt() throws Exception {
        var activity = Pages.open();
        var pet = Robolectric.setupService(PetService.class).webView;
        Pages.send(activity.page.webView, "pet:action", "settings");
        opened(false);
        Pages.send(pet, "settings:open");
        opened(false);
        Pages.send(pet, "licence:open");
        opened(true);
        Pages.send(activity.page.webView, "settings:close");
        assertTrue(activity.isFinishing());
    }

    /**
     * Defaulting the extra to !licence makes the check fail unless the extra is present with
     * exactly the expected value.
     */
    private static void opened(boolean licence) {
        Intent intent = shadowOf(PetRuntime.application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(licence, intent.getBooleanExtra("licence", !licence));
    }
}
