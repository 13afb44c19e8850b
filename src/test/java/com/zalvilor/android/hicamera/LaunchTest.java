/*
 * Starts the app through the launcher intent that the manifest declares, running under
 * Robolectric. It checks the application class, the camera screen, the plain main layout and the
 * permission explanation screen, including what that screen's buttons start. OthersTest also uses
 * launch and grant, and grants must be in place before launch, because setup runs the whole
 * start-up sequence at once. The permanently-denied case depends on a preference written before
 * launch. describe walks the started window and builds a readable outline of the screen.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started the way its host starts it. With -Dtest.quiet=false the first test prints the
 * camera screen (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Resolves the manifest's launcher and starts it; HiApplication is already created. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity from the manifest. If none
        // is declared it returns null and this line throws a NullPointerException. asSubclass
        // throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible in one go, so the view tree
        // is already attached when the caller reads it.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void grant(String... permissions) {
        // Permissions granted on the application shadow apply to every context in the test,
        // including activities built afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void launcherStartsCameraScreenThroughApplication() throws Exception {
        // Both permissions are granted before launch, so start-up takes no permission detour and
        // the shutter button ends up enabled.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = launch().get();

        assertTrue(activity.getApplication() instanceof HiApplication);
        // A non-null memoryTier shows that HiApplication's own start-up code ran before the
        // activity.
        assertNotNull(HiApplication.memoryTier);
        assertTrue(activity instanceof CameraActivity);
        assertNotNull(activity.findViewById(R.id.iv_take_picture));
        assertTrue(activity.findViewById(R.id.iv_take_picture).isEnabled());
        // The outline starts with the activity class name, then has one line per visible view that
        // has an app id or text. Every line uses the same two-space indent, because describe
        // passes indent on unchanged.
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), "  ", screen);
        System.out.print(screen);
    }

    @Test
    public void mainActivityOpensOnItsLayout() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Exactly one child in the content frame means a single root layout was set as the content
        // view.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void permanentlyDeniedCameraExplainsAndExitFinishesEverything() throws Exception {
        // Storage is granted but camera is not, and the preference records that the camera request
        // was already made once. Together these make the camera screen start the explanation
        // screen.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "permission_camera_is_first_request", "firstAccessed");
        Activity camera = launch().get();

        // getNextStartedActivity removes and returns the oldest recorded start, so this is the
        // first activity the camera screen started.
        Intent explain = shadowOf(camera).getNextStartedActivity();
        assertEquals(PermissionAccessActivity.class.getName(), explain.getComponent().getClassName());
        ActivityController<PermissionAccessActivity> accessController =
                Robolectric.buildActivity(PermissionAccessActivity.class, explain).setup();
        Activity access = accessController.get();
        ImageView image = (ImageView) access.findViewById(R.id.tv_img);
        // getCreatedFromResId tells which drawable resource the image came from, which shows the
        // camera-specific picture was chosen.
        assertEquals(R.drawable.image_permission_camera, shadowOf(image.getDrawable()).getCreatedFromResId());

        // A single tap on exit finishes both the explanation screen and the camera screen beneath
        // it.
        access.findViewById(R.id.tv_exit).performClick();
        assertTrue(camera.isFinishing());
        assertTrue(access.isFinishing());
        // Once destroyed, an activity is no longer held by the application.
        accessController.pause().stop().destroy();
        // TestSupport.field reads the application's activities list by reflection. The camera
        // screen was only finished, not destroyed, so it stays registered, while the destroyed
        // explanation screen has been removed.
        List<?> registered = TestSupport.field(access.getApplication(), "activities");
        assertTrue(registered.contains(camera));
        assertFalse(registered.contains(access));
    }

    @Test
    public void permissionConfirmOpensThisAppsSettings() throws Exception {
        // The Permissions extra holds the list the explanation screen presents; here it is built
        // directly instead of coming from the camera screen.
        Intent explain = new Intent().putStringArrayListExtra("Permissions",
                new java.util.ArrayList<>(java.util.Arrays.asList(Manifest.permission.CAMERA)));
        Activity access = Robolectric.buildActivity(PermissionAccessActivity.class, explain).setup().get();
        access.findViewById(R.id.tv_confirm).performClick();
        Intent settings = shadowOf(access).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app through a package: URI, so the details page opened is
        // this app's own.
        assertEquals("package:com.zalvilor.android.hicamera", settings.getData().toString());
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids above 0x7f000000 belong to the app's own resources (package 0x7f). Framework ids
        // such as android.R.id.content are lower, so those views get no name.
        boolean named = view.getId() != View.NO_ID && view.getId() > 0x7f000000;
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        if (named || text) {
            // A view that has text but no app id is printed with "-" in place of a name.
            out.append(indent).append(named ? view.getResources().getResourceEntryName(view.getId()) : "-")
                    .append(" (").append(view.getClass().getSimpleName()).append(')');
            if (text) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            out.append('\n');
        }
        // Children are visited whether or not their parent was printed, so an unnamed container
        // never hides named views inside it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
