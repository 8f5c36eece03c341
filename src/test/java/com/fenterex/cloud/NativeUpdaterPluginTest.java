/*
 * Runs the updater plugin against a local HTTPS server. Each download serves an APK body, and the
 * package manager is told what archive that file reads as, so the hash, size, package and signer
 * checks can each be made to fail. The app is signed by a1b2 and may not request installs unless a
 * test allows it. Results show up as activity starts for the installer or the unknown-sources
 * settings, as progress events to a listener, and as rejections carrying a code and a message.
 */
package com.fenterex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

/** The update host, updates.example, is this machine (jdk.net.hosts.file in the pom). */
@RunWith(RobolectricTestRunner.class)
public class NativeUpdaterPluginTest {
  private static final byte[] APK = "an update of com.fenterex.cloud".getBytes();
  /**
   * Downloads are accepted from this path; a /downloads/ path on the same host is refused.
   */
  private static final String PATH = "/updates/mobile/android/fenterex.apk";
  private final MockWebServer server = new MockWebServer();
  private MainActivity app;
  private ShadowPackageManager packages;
  private HandshakeCertificates serverCertificates;

  @Before
  public void setUp() throws Exception {
    // The certificate names updates.example, so the hostname check passes on connections to that
    // host.
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
    serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    server.useHttps(serverCertificates.sslSocketFactory());
    server.start();
    // New HttpsURLConnection instances take this factory by default and trust only this
    // certificate, which is how the plugin's downloads reach the test server.
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Attaching the provider, as the app's start on a device does, drops the paths that
    // FileProvider keeps from an earlier test's folders.
    Robolectric.buildContentProvider(FileProvider.class)
        .create(app.getPackageManager().resolveContentProvider("com.fenterex.cloud.updateprovider", 0));
    packages = shadowOf(app.getPackageManager());
    // Installs are not allowed by default; tests that need the installer turn this on.
    packages.setCanRequestPackageInstalls(false);
    // This is the installed app's signature, against which each downloaded archive's signer is
    // compared.
    packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("a1b2");
  }

  @After
  public void tearDown() {
    // Closing the server after each test frees its port.
    server.close();
  }

  @Test
  public void canInstallPackagesAsThePackageManagerSays() throws Exception {
    packages.setCanRequestPackageInstalls(true);
    assertTrue(call("canInstallPackages", new JSObject()).result().getBoolean("allowed"));
    packages.setCanRequestPackageInstalls(false);
    assertFalse(call("canInstallPackages", new JSObject()).result().getBoolean("allowed"));
  }

  @Test
  public void downloadsVerifiesAndOpensTheInstaller() throws Exception {
    packages.setCanRequestPackageInstalls(true);
    // A listener call that is kept alive collects each downloadProgress event in order.
    WebCall progress = call("addListener", new JSObject().put("eventName", "downloadProgress"));
    JSObject result = download(APK, update(sha256(APK)), app.getPackageName(), "a1b2").result();

    assertEquals("installer", result.getString("status"));
    assertTrue(result.getBoolean("pending"));
    List<String> statuses = new ArrayList<>();
    for (JSObject event : progress.answers) statuses.add(event.getString("status"));
    // Progress goes from downloading to verifying and then to installer.
    assertEquals(List.of("downloading", "verifying", "installer"), statuses);
    // The download is saved under the cache's updates folder with the manifest's file name.
    assertArrayEquals(APK, Files.readAllBytes(apk().toPath()));
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer gets a content URI from the app's file provider, not a file path.
    assertEquals("content://com.fenterex.cloud.updateprovider/updates/fenterex.apk", installer.getData().toString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // Opening the installer uses up the pending update.
    assertFalse(call("installPending", new JSObject()).result().getBoolean("pending"));
  }

  @Test
  public void withoutPermissionAsksForItAndResumesThePendingUpdate() throws Exception {
    // With installs not allowed, the download still finishes, but the call resolves with
    // permissionRequired and opens the settings screen for this package.
    JSObject result = download(APK, update(sha256(APK)), app.getPackageName(), "a1b2").result();
    assertTrue(result.getBoolean("permissionRequired"));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.fenterex.cloud", settings.getData().toString());

    // Once installs are allowed, installPending opens the installer for the kept file without
    // downloading again.
    packages.setCanRequestPackageInstalls(true);
    assertEquals("installer", call("installPending", new JSObject()).result().getString("status"));
    assertEquals("content://com.fenterex.cloud.updateprovider/updates/fenterex.apk",
        shadowOf(app).getNextStartedActivity().getData().toString());
  }

  @Test
  public void installPendingRefusesAChangedFile() throws Exception {
    download(APK, update(sha256(APK)), app.getPackageName(), "a1b2").result();
    // Overwriting the saved APK makes it fail the recheck, and the rejection also drops it, so the
    // next call finds nothing pending.
    Files.write(apk().toPath(), "changed".getBytes());
    assertEquals("PENDING_UPDATE_INVALID: La actualización pendiente ya no es válida.",
        call("installPending", new JSObject()).rejection());
    assertFalse(call("installPending", new JSObject()).result().getBoolean("pending"));
  }

  @Test
  public void rejectsAForeignSourceBeforeAnyDownload() throws Exception {
    String sha = sha256(APK);
    String https = "https://updates.example:" + server.getPort();
    // There are four sources, one for each rule: another host, plain http, another path on the
    // right host, and a hash that is not hex.
    for (JSObject update : List.of(
        update(sha).put("url", "https://elsewhere.example:" + server.getPort() + PATH),
        update(sha).put("url", "http://updates.example:" + server.getPort() + PATH),
        update(sha).put("url", https + "/downloads/fenterex.apk"),
        update("not-a-hash"))) {
      assertTrue(call("downloadAndInstall", update).rejection().startsWith("UPDATE_SOURCE_INVALID: "));
    }
    // The server saw no request, so every source check here comes before any connection.
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void rejectsAnUpdateThatFailsVerificationAndDropsThePendingOne() throws Exception {
    String sha = sha256(APK);
    // A good download leaves an update pending, so the next failure can be seen to drop it.
    download(APK, update(sha), app.getPackageName(), "a1b2").result();
    // Same declared hash, different body.
    assertFailed("El APK no superó la validación SHA-256.", download("an update of someone else's app".getBytes(), update(sha), app.getPackageName(), "a1b2"));
    assertFalse(call("installPending", new JSObject()).result().getBoolean("pending"));
    // The declared size is one byte over the body's length.
    assertFailed("El tamaño del APK no coincide con el manifiesto.", download(APK, update(sha).put("size", APK.length + 1L), app.getPackageName(), "a1b2"));
    String identity = "El APK no coincide con el paquete y la firma instalados.";
    // Another package name, then the right package with another signer; both give the same
    // identity message.
    assertFailed(identity, download(APK, update(sha), "com.example.other", "a1b2"));
    assertFailed(identity, download(APK, update(sha), app.getPackageName(), "c3d4"));
    // After these failures the APK file no longer exists in the cache.
    assertFalse(apk().exists());
  }

  @Test
  public void releasesTheConnectionWhenTheServerRefuses() throws Exception {
    // A raw TLS socket on a free port answers by hand, so the test can see when the client closes
    // the connection.
    try (ServerSocket host = serverCertificates.sslContext().getServerSocketFactory().createServerSocket(0)) {
      host.setSoTimeout(10000);
      WebCall call = call("downloadAndInstall", update(sha256(APK)).put("url", "https://updates.example:" + host.getLocalPort() + PATH));
      try (Socket connection = host.accept()) {
        BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        while (!request.readLine().isEmpty()) continue;
        // Sends a 500 status with a five-byte body.
        connection.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
        connection.getOutputStream().flush();
        // The 500 ends in the generic failure message, not a status-specific one.
        assertFailed("No se pudo preparar la actualización dentro de Vela Suite. Revisa la conexión e intenta nuevamente.", call);
        connection.setSoTimeout(5000);
        // End of stream within five seconds means the plugin closed the connection; a timeout here
        // fails the test.
        assertEquals(-1, request.read());
      }
    }
  }

  private void assertFailed(String message, WebCall call) throws Exception {
    assertEquals("UPDATE_INSTALL_FAILED: " + message, call.rejection());
  }

  private WebCall call(String method, JSObject data) {
    return WebCall.call(app, "NativeUpdater", method, data);
  }

  /**
   * A manifest entry for the test server's path, with the given hash and the real APK's size.
   */
  private JSObject update(String sha256) {
    return new JSObject()
        .put("url", "https://updates.example:" + server.getPort() + PATH)
        .put("sha256", sha256)
        .put("size", (long) APK.length)
        .put("fileName", "fenterex.apk");
  }

  /** Serves the body, which the package manager reads as an archive of that package and signer. */
  private WebCall download(byte[] body, JSObject update, String packageName, String signer) {
    server.enqueue(new MockResponse.Builder().body(new Buffer().write(body)).build());
    PackageInfo archive = new PackageInfo();
    archive.packageName = packageName;
    archive.signingInfo = signedBy(signer);
    // Registered at the path where the download lands, so reading the archive there reports this
    // package and signer.
    packages.setPackageArchiveInfo(apk().getAbsolutePath(), archive);
    return call("downloadAndInstall", update);
  }

  private File apk() {
    // The file the plugin saves the download to, under the app's cache folder.
    return new File(app.getCacheDir(), "updates/fenterex.apk");
  }

  private static SigningInfo signedBy(String certificate) {
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate)});
    return signing;
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex with two digits per byte, which gives 64 characters for the 32-byte digest.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", value));
    return hex.toString();
  }
}
