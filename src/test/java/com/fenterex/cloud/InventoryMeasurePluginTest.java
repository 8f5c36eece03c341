/*
 * Drives the measuring flow end to end under Robolectric. The plugin is called through the bridge
 * as the web layer would call it, and the camera prompt and the measuring screen come back as
 * activity results fed in by hand. The screen is worked by pressing its buttons by label and
 * drawing its frames from the test. Session's static fields set what the screen sees: the pose
 * under the centre, whether it lies on a plane and whether tracking holds. A scan's answer arrives
 * only after the screen's result is handed back to the main activity with receiveResult.
 */
package com.fenterex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The AR stand-in is the camera: each test puts the point under the screen centre before it. */
@RunWith(RobolectricTestRunner.class)
public class InventoryMeasurePluginTest {
  /**
   * Six marks form three edges, each a pair of ends in metres. (0,0,-1) to (.4,0,-1) is 40 cm
   * wide, (0,0,-1) to (0,0,-1.3) is 30 cm deep, and (0,-.2,-1) to (0,0,-1) is 20 cm high, which is
   * why a finished scan reads [40,30,20].
   */
  private static final float[][] BOX = {
      {0, 0, -1}, {.4f, 0, -1}, {0, 0, -1}, {0, 0, -1.3f}, {0, -.2f, -1}, {0, 0, -1}
  };
  private MainActivity app;

  @Before
  public void setUp() {
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Both flags are static and tests change them, so each test starts with tracking on and the
    // centre on a plane.
    Session.tracking = true;
    Session.centreOnPlane = true;
  }

  @Test
  public void getCapabilitiesAnswersFromTheDevice() throws Exception {
    // Before a package of the AR services' name is installed the status is
    // SUPPORTED_NOT_INSTALLED; installArServices turns it into SUPPORTED_INSTALLED.
    JSObject missing = call("getCapabilities").result();
    assertEquals("SUPPORTED_NOT_INSTALLED", missing.getString("status"));
    assertTrue(missing.getBoolean("supported"));
    assertFalse(missing.getBoolean("accuracyValidated"));
    assertEquals("robolectric robolectric", missing.getString("device"));
    installArServices();
    assertEquals("SUPPORTED_INSTALLED", call("getCapabilities").result().getString("status"));
  }

  @Test
  public void startScanAsksForTheCameraAndIsBusyMeanwhile() throws Exception {
    // Without the camera permission this call waits on the system prompt, so a second call made
    // meanwhile is rejected at once as busy.
    WebCall denied = call("startScan");
    assertEquals("SCAN_BUSY: Ya hay una medición en curso.", call("startScan").rejection());
    // Denying rejects the waiting call, which frees the plugin for the next startScan.
    answerCamera(PackageManager.PERMISSION_DENIED);
    assertTrue(denied.rejection().startsWith("CAMERA_DENIED: "));

    call("startScan");
    // grantPermissions changes what the permission check reports, and the granted answer then
    // makes the plugin open the measuring screen for a result.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    answerCamera(PackageManager.PERMISSION_GRANTED);
    assertEquals(InventoryMeasureActivity.class.getName(),
        shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test
  public void measuresAContainerAndResolvesTheScan() throws Exception {
    installArServices();
    WebCall scan = scan();
    ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
    InventoryMeasureActivity screen = screen(request.intent).get();
    // After the second mark the test undoes it and tries (.01,0,-1), only 1 cm from (0,0,-1) and
    // under the 2 cm minimum, so the count stays at 2/6 until BOX[1] is marked again.
    for (int point = 0; point < 6; point += 1) {
      // The last point is a depth point, the others lie on planes.
      Session.centreOnPlane = point < 5;
      mark(screen, BOX[point]);
      if (point == 1) {
        // Undo takes the closing point back; one nearer than 2 cm to its pair is refused.
        press(screen, "Deshacer");
        // Undo's effect is waited for on the main looper, since it may land after the press
        // returns.
        assertTrue(WebCall.until(() -> instruction(screen).startsWith("2/6 · ")));
        mark(screen, new float[] {.01f, 0, -1});
        assertTrue(instruction(screen).startsWith("2/6 · "));
        assertShows(screen, "Los extremos deben estar separados entre 2 y 300 cm. Repite el punto.");
        mark(screen, BOX[point]);
      }
    }
    // After six accepted marks the step counter gives way to the review heading.
    assertEquals("Revisa tus tres dimensiones", instruction(screen));
    press(screen, "Usar estas dimensiones");
    // A frame is drawn after the confirm press and the looper run before the result code is read.
    screen.onDrawFrame(null);
    idle();
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // Handing the screen's result to the main activity is what lets the waiting startScan call
    // resolve.
    shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

    JSObject measurement = scan.result();
    assertEquals("[40,30,20]", measurement.getJSONArray("dimensionsCm").toString());
    assertEquals(6, measurement.getJSONArray("pointsMeters").length());
    // The first five marks were taken on planes; the sixth was taken with centreOnPlane off, so it
    // is reported as depth.
    assertEquals("[\"plane\",\"plane\",\"plane\",\"plane\",\"plane\",\"depth\"]", measurement.getJSONArray("pointSources").toString());
    assertEquals("arcore_guided", measurement.getString("method"));
    assertTrue(measurement.getBoolean("depthEnabled"));
    assertFalse(measurement.getBoolean("accuracyValidated"));
    assertTrue(measurement.getString("capturedAt").endsWith("Z"));
    assertTrue(measurement.getString("imageDataUrl").startsWith("data:image/jpeg;base64,"));
  }

  @Test
  public void scanEndsUnavailableWithoutArServicesAndCancelledByTheUser() throws Exception {
    WebCall scan = scan();
    ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
    // The first resume asks to install the AR services; back without them, the screen ends.
    ActivityController<InventoryMeasureActivity> screen = screen(request.intent).pause().resume();
    assertTrue(screen.get().isFinishing());
    // The finished screen's code and data go back to the main activity, and the plugin turns them
    // into SCAN_UNAVAILABLE.
    shadowOf(app).receiveResult(request.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    assertTrue(scan.rejection().startsWith("SCAN_UNAVAILABLE: Este equipo no pudo iniciar la medición AR."));

    // With the services installed the screen stays open, and pressing Cancelar ends it so the scan
    // is rejected as cancelled.
    installArServices();
    scan = scan();
    request = shadowOf(app).getNextStartedActivityForResult();
    InventoryMeasureActivity cancelled = screen(request.intent).get();
    press(cancelled, "Cancelar");
    shadowOf(app).receiveResult(request.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
    assertEquals("SCAN_CANCELLED: Medición cancelada.", scan.rejection());
  }

  @Test
  public void screenRefusesEdgesThatAreNotPerpendicularAndPointsWhileNotTracking() throws Exception {
    installArServices();
    scan();
    InventoryMeasureActivity screen = screen(shadowOf(app).getNextStartedActivityForResult().intent).get();
    // The sixth mark (.2,0,-1), paired with (0,-.2,-1), makes the height edge run (.2,.2,0), 45
    // degrees off the width edge, so confirming is refused and the screen stays open.
    for (int point = 0; point < 5; point += 1) mark(screen, BOX[point]);
    mark(screen, new float[] {.2f, 0, -1});
    press(screen, "Usar estas dimensiones");
    screen.onDrawFrame(null);
    idle();
    assertShows(screen, "Los bordes no forman un recipiente rectangular.");
    assertFalse(screen.isFinishing());

    // Undo takes back the sixth mark; with tracking off, a new mark is ignored and the count stays
    // at 6/6.
    press(screen, "Deshacer");
    assertTrue(WebCall.until(() -> instruction(screen).startsWith("6/6 · ")));
    Session.tracking = false;
    mark(screen, BOX[5]);
    assertTrue(instruction(screen).startsWith("6/6 · "));
  }

  private WebCall call(String method) {
    return WebCall.call(app, "InventoryMeasure", method, new JSObject());
  }

  /**
   * The camera is granted first, so startScan skips the prompt and opens the measuring screen
   * right away.
   */
  private WebCall scan() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    return call("startScan");
  }

  /** The user answers the camera prompt, which the system hands back as an activity result. */
  private void answerCamera(int grant) {
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
  }

  /**
   * In these tests the AR services count as present once a package of that name is installed.
   */
  private void installArServices() {
    PackageInfo services = new PackageInfo();
    services.packageName = "com.google.ar.core";
    shadowOf(app.getPackageManager()).installPackage(services);
  }

  /** Opens the measuring screen and plays its GL thread's start. */
  private static ActivityController<InventoryMeasureActivity> screen(Intent intent) {
    ActivityController<InventoryMeasureActivity> screen = Robolectric.buildActivity(InventoryMeasureActivity.class, intent).setup();
    // The surface calls, with a 400 by 800 size, are made by hand on the test thread before any
    // frame is drawn.
    screen.get().onSurfaceCreated(null, null);
    screen.get().onSurfaceChanged(null, 400, 800);
    return screen;
  }

  private static void mark(InventoryMeasureActivity screen, float[] point) {
    // The pose under the screen centre is set before the press, so the frame drawn after it marks
    // this point.
    Session.centre = Pose.makeTranslation(point[0], point[1], point[2]);
    press(screen, "Marcar punto central");
    screen.onDrawFrame(null);
    // Running the main looper lets the screen's views catch up before the next check.
    idle();
  }

  private static String instruction(Activity screen) {
    // Both the step counter, such as "2/6 · …", and the review heading match, so the same lookup
    // works before and after the sixth mark.
    return ((TextView) find(screen.getWindow().getDecorView(), "/6 · ", "Revisa tus tres dimensiones")).getText().toString();
  }

  private static void assertShows(Activity screen, String text) {
    // The expected text is also the assertion's message, so a failure names what was not found.
    assertTrue(text, find(screen.getWindow().getDecorView(), text) != null);
  }

  private static void press(Activity screen, String label) {
    // A label that matches no view makes find return null, and the click then throws.
    find(screen.getWindow().getDecorView(), label).performClick();
    idle();
  }

  /** The first view on the screen whose text contains one of the parts. */
  private static View find(View view, String... parts) {
    // Depth-first in child order: a TextView is tested before its children and the first match
    // wins. Buttons are TextViews, so their labels are found the same way.
    if (view instanceof TextView) {
      for (String part : parts) if (((TextView) view).getText().toString().contains(part)) return view;
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) {
        View found = find(((ViewGroup) view).getChildAt(index), parts);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void idle() {
    // Runs the tasks already queued on the main looper, without sleeping.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
