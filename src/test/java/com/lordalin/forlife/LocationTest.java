/*
 * Robolectric tests for the nearby-stores map, the location permission flow, the providers-off
 * settings prompt and how location fixes are stored. Each test signs in through the base class and
 * either seeds a fix with LocationRepo or drives the platform location shadow. It then builds
 * MainActivity and polls with waitUntil until dialogs, map markers or stored coordinates reach the
 * expected state. Dialogs are found by their message text among every dialog ShadowDialog has
 * recorded, so dismissed ones still count. The app's LocationManager and a LocationRepo built on
 * the same context read and write the same stored fix, which lets a fresh repo see what the
 * activity stored.
 */
package com.lordalin.forlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.lordalin.forlife.activities.MainActivity;
import com.lordalin.forlife.endpoint.UserService;
import com.lordalin.forlife.fragments.NearbyStoresFragment;
import com.lordalin.forlife.utils.Constants;
import com.lordalin.forlife.utils.LocationManager;
import com.lordalin.forlife.utils.LocationRepo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Nearby stores map; location permission, settings prompt and stored fix. */
public class LocationTest extends AppTestBase {

    /**
     * Builds a fix on the "gps" provider from the four values the tests vary, since the stored-fix
     * rule looks at time and position and the tests set accuracy to show it does not outweigh
     * time.
     */
    private static Location fix(double lat, double lon, long time, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Titles come in the order getMarkers returns them; the camera test reads index 3, so it
     * relies on a newly added marker coming after the three already placed.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Grants both fine and coarse location on the application shadow, so the activity's permission
     * check passes.
     */
    private static void grantLocation() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The dialogs shown so far with the message (other screens may show dialogs after them). */
    private static List<AlertDialog> shownWith(String message) {
        List<AlertDialog> found = new ArrayList<>();
        // getShownDialogs keeps every dialog shown during the test, including dismissed ones, so
        // the result tells how often a message appeared, not just what is on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs without a standard message view, such as a bare loading dialog, yield null
            // here and are skipped.
            TextView text = d.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) {
                // The cast assumes any dialog with a matching message is a support AlertDialog,
                // which callers need for getButton.
                found.add((AlertDialog) d);
            }
        }
        return found;
    }

    private static AlertDialog awaitShowing(String message) {
        // Waits for a showing dialog with the message, then returns the earliest one recorded;
        // callers rely on the message having been shown once, so that the earliest is also the one
        // showing.
        waitUntil(() -> shownWith(message).stream().anyMatch(Dialog::isShowing));
        return shownWith(message).get(0);
    }

    private static ShadowLocationManager platformLocation() {
        // The platform service is written out in full because the short name LocationManager is
        // imported for the app's own class.
        return shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void nearbyStoresMapMarksStoresAroundStoredLocationAndReloadsWhenCameraMoves() {
        signIn("ana@example.com", "password123");
        // The Madrid fix is stored before the activity is built, so the stores screen has a
        // location to search around without any permission.
        new LocationRepo(RuntimeEnvironment.getApplication()).storeLocation(fix(40.4168, -3.7038, 1, 5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Counting first lets the loop below look only at dialogs the stores screen shows.
        int before = ShadowDialog.getShownDialogs().size();
        selectDrawerEntry(main, 5);
        Dialog loading = null; // the map's loading dialog: the last one shown without a message
        for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            TextView text = d.findViewById(android.R.id.message);
            // An absent or empty message view marks a dialog without text; later matches overwrite
            // earlier ones.
            loading = text == null || text.length() == 0 ? d : loading;
        }
        // A final copy is needed because loading is reassigned in the loop and a lambda can only
        // capture effectively final locals.
        Dialog mapLoading = loading;

        GoogleMap map = storesMap(main);
        // The loading dialog must also be hidden, so the first search has fully finished before
        // the camera moves.
        waitUntil(() -> map.getMarkers().size() == 3 && !mapLoading.isShowing());
        assertEquals(new HashSet<>(Arrays.asList("Café Sol", "Cines Centro", "Librería Prado")),
                new HashSet<>(titles(map)));

        // The move triggers another search; going from 3 to 4 markers shows the old ones are kept
        // and the new store is added after them.
        moveCameraToBarcelona(map);
        waitUntil(() -> map.getMarkers().size() == 4);
        assertEquals("Bar Gòtic", titles(map).get(3));
    }

    @Test
    public void afterAFailedFirstLoadMovingTheCameraLoadsTheStores() {
        signIn("ana@example.com", "password123");
        new LocationRepo(RuntimeEnvironment.getApplication()).storeLocation(fix(40.4168, -3.7038, 1, 5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting here ensures the home screen's requests finished while the session was valid, so
        // only the stores request meets the logout.
        waitUntil(() -> !anyLoaderOpen()); // home screen loaded
        // The server forgets the session, so the first stores request is refused
        new UserService((MainApplication) RuntimeEnvironment.getApplication()).logout().toBlocking().first();
        // The stores screen opens with the server-side session gone, so its first search is
        // refused and no marker is placed.
        selectDrawerEntry(main, 5);
        awaitShowing("Session expired, please log in again");

        // After signing in again the map is still empty, so the single marker can only come from
        // the search the camera move triggers.
        switchSession("ana@example.com", "password123");
        GoogleMap map = storesMap(main);
        moveCameraToBarcelona(map);
        waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals("Bar Gòtic", titles(map).get(0));
    }

    private static GoogleMap storesMap(MainActivity main) {
        NearbyStoresFragment stores = (NearbyStoresFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_main);
        SupportMapFragment mapFragment = (SupportMapFragment) stores.getChildFragmentManager()
                .findFragmentById(R.id.map);
        // A one-element array lets the callback store the map, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        // map[0] is set only if getMapAsync ran the callback before returning; otherwise this
        // returns null.
        return map[0];
    }

    private static void moveCameraToBarcelona(GoogleMap map) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(new LatLng(41.375, 2.16), new LatLng(41.395, 2.18)), 0));
    }

    @Test
    public void startStoresLastKnownFixAndANewerFixReplacesIt() {
        signIn("ana@example.com", "password123");
        grantLocation();
        ShadowLocationManager platform = platformLocation();
        // Both providers are enabled so location counts as available and the settings prompt stays
        // away.
        platform.setProviderEnabled("gps", true);
        platform.setProviderEnabled("network", true);
        platform.setLastKnownLocation("gps", fix(40.4168, -3.7038, 1_000, 20));
        LocationRepo repo = new LocationRepo(RuntimeEnvironment.getApplication());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The repo was made before the activity, yet sees its write, since both use the same
        // stored location.
        waitUntil(() -> repo.getStoredLatitude() == 40.4168 && repo.getStoredLongitude() == -3.7038);

        // This fix is newer (2000 against 1000) but less accurate (30 against 20) and still
        // replaces the stored one, as the rule in the last test requires.
        platform.simulateLocation(fix(41.3851, 2.1734, 2_000, 30));
        waitUntil(() -> repo.getStoredLatitude() == 41.3851 && repo.getStoredLongitude() == 2.1734);
    }

    @Test
    public void withoutPermissionStartRequestsItAndDenialMessageShowsOnlyOnce() {
        signIn("ana@example.com", "password123");
        // No permission is granted here, so starting the activity must request it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        waitUntil(() -> shadow.getLastRequestedPermission() != null);
        assertEquals(Constants.REQUEST_LOCATION, shadow.getLastRequestedPermission().requestCode);
        String[] perms = shadow.getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(perms).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        int[] denied = {PackageManager.PERMISSION_DENIED};
        String message = string(R.string.msg_denying_location_permission);
        // The same denial is delivered twice: the first must show the explanation, the second must
        // not.
        main.onRequestPermissionsResult(8, perms, denied);
        // The neutral button dismisses the dialog; the final count still includes it because
        // shownWith reads every recorded dialog.
        awaitShowing(message).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        main.onRequestPermissionsResult(8, perms, denied);
        // Idling the main looper runs whatever the second denial posted, so a second dialog would
        // be recorded before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shownWith(message).size());
    }

    @Test
    public void providersOffShowSettingsPromptThatOpensLocationSettings() {
        signIn("ana@example.com", "password123");
        grantLocation();
        // Only the network provider is switched off; the test expects that alone to bring up the
        // settings prompt.
        platformLocation().setProviderEnabled("network", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = awaitShowing(string(R.string.err_location));
        assertEquals(string(R.string.txt_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(string(R.string.txt_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's handler so the settings intent is recorded before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes the intent it returns, so the loop discards earlier intents that carry
        // no action until it reaches the settings one.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        while (settings.intent.getAction() == null) { // other screens skipped
            settings = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(Constants.REQUEST_GPS_SETTINGS, settings.requestCode);
    }

    @Test
    public void betterFixRuleKeepsNewerFixesAndTreatsZeroZeroAsNone() {
        // A bare Activity is enough: both objects need only a context, and through it they share
        // the stored fix.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = new LocationManager(activity);
        LocationRepo repo = new LocationRepo(activity);

        // Trace: 0,0 at t=5000 is accepted; Madrid at t=1000 is accepted though older because 0,0
        // counts as none; t=900 and t=1000 are refused whatever their accuracy; t=1001 with
        // accuracy 500 is accepted.
        assertTrue(manager.updateLocation(fix(0, 0, 5_000, 10)));
        assertTrue("0,0 counts as no fix", manager.updateLocation(fix(40.4168, -3.7038, 1_000, 50)));
        assertFalse("older, even if more accurate", manager.updateLocation(fix(41.0, 2.0, 900, 1)));
        assertFalse("same time, more accurate", manager.updateLocation(fix(41.0, 2.0, 1_000, 1)));
        // Delta 0 demands exact equality, showing the two refused fixes left the Madrid latitude
        // in place.
        assertEquals(40.4168, repo.getStoredLatitude(), 0);
        assertTrue("newer, even if less accurate", manager.updateLocation(fix(41.0, 2.0, 1_001, 500)));
        assertEquals(2.0, repo.getStoredLongitude(), 0);
        // A null fix is refused with false rather than an exception.
        assertFalse(manager.updateLocation(null));
    }
}
