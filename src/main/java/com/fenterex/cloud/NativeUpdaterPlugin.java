/*
 * Downloads an APK update from one fixed HTTPS host and path on a background thread, hashing it
 * while it is written to a .part file. It then checks the size, the SHA-256, the package name and
 * the first signer against the installed app. The verified path and hash are stored in shared
 * preferences as pending before the system installer is opened through FileProvider, or before the
 * unknown-sources settings screen is opened when install permission is missing. installPending
 * re-verifies that stored file later, and progress reaches the web layer as downloadProgress
 * events.
 */
package com.fenterex.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NativeUpdater")
public class NativeUpdaterPlugin extends Plugin {
  /**
   * Preferences store that keeps the pending APK path and its hash between calls, so
   * installPending can resume after the user leaves for the permission screen.
   */
  private static final String PREFS = "fenterex_cloud_updater";
  private static final String PREF_APK = "pending_apk";
  private static final String PREF_SHA = "pending_sha256";
  /**
   * A URL is accepted only if it is https, its host equals this value case-insensitively, and its
   * path starts with UPDATE_PATH.
   */
  private static final String UPDATE_HOST = "updates.example";
  private static final String UPDATE_PATH = "/updates/mobile/android/";
  /**
   * A single worker runs downloads one after another, off the calling thread, and handleOnDestroy
   * shuts it down.
   */
  private final ExecutorService downloads = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String url = call.getString("url", "");
    // Lowercased so it compares directly with toHex output; size 0 means the caller gave no size,
    // which skips the size check later.
    String sha256 = call.getString("sha256", "").trim().toLowerCase(Locale.ROOT);
    String fileName = call.getString("fileName", "vela-suite-update.apk");
    long size = call.getLong("size", 0L);
    String authorization = call.getString("authorization", "").trim();
    // Rejects before any network use; the hash must be exactly 64 hex characters after
    // normalizing, and an empty url fails isAuthorizedUrl.
    if (!isAuthorizedUrl(url) || !sha256.matches("^[a-f0-9]{64}$")) {
      call.reject("La actualización no pertenece al canal oficial de Vela Suite.", "UPDATE_SOURCE_INVALID");
      return;
    }
    // Keeps the call valid after this method returns, since it is settled later from the worker or
    // the UI thread; each path that ends it clears keep-alive again.
    call.setKeepAlive(true);
    downloads.execute(() -> {
      File temporary = null;
      try {
        File updates = new File(getContext().getCacheDir(), "updates");
        if (!updates.exists() && !updates.mkdirs()) {
          throw new IllegalStateException("No se pudo preparar el almacenamiento privado.");
        }
        // A name with a slash or any other character outside this set falls back to the default,
        // so the file always lands inside the updates directory.
        String safeName = fileName.matches("^[A-Za-z0-9._-]+\\.apk$")
            ? fileName
            : "vela-suite-update.apk";
        File output = new File(updates, safeName);
        // Bytes go to the .part file first, and it is renamed only after the size and hash checks
        // pass.
        temporary = new File(updates, safeName + ".part");
        if (temporary.exists() && !temporary.delete()) {
          throw new IllegalStateException("No se pudo reiniciar la descarga anterior.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.connect();
        // connection.getURL() reflects followed redirects, so the final location must still be on
        // the authorized host and path.
        if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300
            || !isAuthorizedUrl(connection.getURL().toString())) {
          connection.disconnect();
          throw new IllegalStateException("El servidor rechazó la descarga segura.");
        }
        long declared = connection.getContentLengthLong();
        // The progress total is Content-Length when the server sends one, otherwise the caller's
        // size; when both are missing it is 0 and progress stays 0.
        long expected = declared > 0 ? declared : size;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long downloaded = 0;
        try {
          try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
              BufferedOutputStream destination = new BufferedOutputStream(new FileOutputStream(temporary))) {
            int read;
            while ((read = input.read(buffer)) != -1) {
              if (read == 0) continue;
              destination.write(buffer, 0, read);
              digest.update(buffer, 0, read);
              downloaded += read;
              emitProgress(downloaded, expected, "downloading");
            }
          }
        } finally {
          // Disconnects whether or not the copy loop threw.
          connection.disconnect();
        }
        if (size > 0 && downloaded != size) {
          throw new SecurityException("El tamaño del APK no coincide con el manifiesto.");
        }
        String actualSha = toHex(digest.digest());
        // Reports downloaded/downloaded, so progress shows 1 (or 0 if nothing arrived) while the
        // hash is compared.
        emitProgress(downloaded, downloaded, "verifying");
        if (!actualSha.equals(sha256)) {
          throw new SecurityException("El APK no superó la validación SHA-256.");
        }
        // Clears an earlier download of the same name so the rename has no existing target.
        if (output.exists() && !output.delete()) {
          throw new IllegalStateException("No se pudo reemplazar la descarga anterior.");
        }
        if (!temporary.renameTo(output)) {
          throw new IllegalStateException("No se pudo consolidar la descarga verificada.");
        }
        // Checked after the rename, so a failure deletes the renamed file here, because the catch
        // below only removes the .part file.
        if (!matchesInstalledIdentity(output)) {
          output.delete();
          throw new SecurityException("El APK no coincide con el paquete y la firma instalados.");
        }
        // Saved before opening the installer, so that if the permission screen is shown instead,
        // installPending can still find the verified file.
        savePending(output, sha256);
        openInstallerOrPermission(call, output, sha256);
      } catch (Exception error) {
        // Any failure removes the partial file and drops the pending record, and userMessage
        // decides whether the exception's own text reaches the user.
        if (temporary != null && temporary.exists()) temporary.delete();
        clearPending();
        call.reject(userMessage(error), "UPDATE_INSTALL_FAILED", error);
        call.setKeepAlive(false);
      }
    });
  }

  @PluginMethod
  public void installPending(PluginCall call) {
    String path = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(PREF_APK, "");
    // Both values must be present; if either is missing, the call resolves with pending false
    // instead of rejecting.
    String sha256 = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(PREF_SHA, "");
    if (path.isEmpty() || sha256.isEmpty()) {
      JSObject empty = new JSObject();
      empty.put("pending", false);
      empty.put("permissionRequired", false);
      call.resolve(empty);
      return;
    }
    File file = new File(path);
    try {
      // The stored file is hashed and identity-checked again, since it may have changed or been
      // removed since it was saved.
      if (!file.isFile() || !sha256(file).equalsIgnoreCase(sha256)
          || !matchesInstalledIdentity(file)) {
        clearPending();
        call.reject("La actualización pendiente ya no es válida.", "PENDING_UPDATE_INVALID");
        return;
      }
      openInstallerOrPermission(call, file, sha256);
    } catch (Exception error) {
      clearPending();
      call.reject(userMessage(error), "UPDATE_INSTALL_FAILED", error);
    }
  }

  @PluginMethod
  public void canInstallPackages(PluginCall call) {
    JSObject result = new JSObject();
    // Before Android O there is no per-app install permission, so the result is always true there.
    result.put(
        "allowed",
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls()
    );
    call.resolve(result);
  }

  private void openInstallerOrPermission(PluginCall call, File file, String sha256) {
    // Runs on the UI thread because it starts activities, and every branch ends the kept-alive
    // call.
    getActivity().runOnUiThread(() -> {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
          // Opens this app's unknown-sources setting and resolves with permissionRequired true;
          // the pending record is left in place for a later installPending.
          Intent permission = new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName())
          );
          permission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(permission);
          call.resolve(result(true, true, "permission"));
          call.setKeepAlive(false);
          return;
        }
        // Re-hashes right before handing the file over, to catch changes made after verification.
        if (!sha256(file).equalsIgnoreCase(sha256)) {
          throw new SecurityException("El APK cambió después de ser verificado.");
        }
        // The authority must match a FileProvider declared with packageName plus ".updateprovider"
        // that covers the cache updates directory, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".updateprovider",
            file
        );
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without file access of its own.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(installIntent);
        // The file has now been handed to the installer, so the pending record is dropped.
        clearPending();
        emitProgress(file.length(), file.length(), "installer");
        call.resolve(result(true, false, "installer"));
        call.setKeepAlive(false);
      } catch (Exception error) {
        call.reject(userMessage(error), "UPDATE_INSTALL_FAILED", error);
        call.setKeepAlive(false);
      }
    });
  }

  private JSObject result(boolean pending, boolean permissionRequired, String status) {
    JSObject result = new JSObject();
    result.put("pending", pending);
    result.put("permissionRequired", permissionRequired);
    result.put("status", status);
    return result;
  }

  private void emitProgress(long downloaded, long expected, String status) {
    JSObject event = new JSObject();
    event.put("bytesWritten", downloaded);
    event.put("totalBytes", expected);
    // Clamped to 1 when more bytes arrive than expected; example: 512 KiB of 2 MiB gives 0.25.
    event.put("progress", expected > 0 ? Math.min(1, (double) downloaded / expected) : 0);
    event.put("status", status);
    notifyListeners("downloadProgress", event);
  }

  private boolean isAuthorizedUrl(String value) {
    try {
      Uri uri = Uri.parse(value);
      // Example: an http URL, another host or a path outside UPDATE_PATH returns false, and a
      // parse error also returns false.
      return "https".equalsIgnoreCase(uri.getScheme())
          && UPDATE_HOST.equalsIgnoreCase(uri.getHost())
          && uri.getPath() != null
          && uri.getPath().startsWith(UPDATE_PATH);
    } catch (Exception error) {
      return false;
    }
  }

  private boolean matchesInstalledIdentity(File file) throws Exception {
    PackageManager packages = getContext().getPackageManager();
    // API 28 and above read signing certificates, while older versions use the legacy signatures
    // field.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    PackageInfo updated = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    PackageInfo current = packages.getPackageInfo(getContext().getPackageName(), flags);
    // getPackageArchiveInfo returns null for a file it cannot parse, which counts as a mismatch,
    // as does a different package name.
    if (updated == null || !getContext().getPackageName().equals(updated.packageName)) {
      return false;
    }
    Signature[] updatedSignatures = signatures(updated);
    Signature[] installedSignatures = signatures(current);
    // Only the first signer of each side is compared byte for byte, and an empty list on either
    // side fails.
    return updatedSignatures.length > 0
        && installedSignatures.length > 0
        && Arrays.equals(updatedSignatures[0].toByteArray(), installedSignatures[0].toByteArray());
  }

  private Signature[] signatures(PackageInfo packageInfo) {
    // With several signers the current set is used, otherwise the certificate history; a missing
    // list becomes an empty array so the caller's length check fails.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
      SigningInfo signingInfo = packageInfo.signingInfo;
      return signingInfo.hasMultipleSigners()
          ? signingInfo.getApkContentsSigners()
          : signingInfo.getSigningCertificateHistory();
    }
    return packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures;
  }

  private void savePending(File file, String sha256) {
    // apply() writes asynchronously, and the in-memory values are visible to the next read at
    // once.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(PREF_APK, file.getAbsolutePath())
        .putString(PREF_SHA, sha256)
        .apply();
  }

  private void clearPending() {
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .remove(PREF_APK)
        .remove(PREF_SHA)
        .apply();
  }

  /**
   * Streams the file in 64 KiB chunks, so large APKs never load fully into memory.
   */
  private String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[64 * 1024];
    try (FileInputStream input = new FileInputStream(file)) {
      int read;
      while ((read = input.read(buffer)) != -1) if (read > 0) digest.update(buffer, 0, read);
    }
    return toHex(digest.digest());
  }

  private String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters that
    // match the format checked on input.
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
    return builder.toString();
  }

  private String userMessage(Exception error) {
    // SecurityException texts come from the size, hash, identity and changed-file checks and are
    // passed through; everything else gets one generic message.
    return error instanceof SecurityException
        ? error.getMessage()
        : "No se pudo preparar la actualización dentro de Vela Suite. Revisa la conexión e intenta nuevamente.";
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts a running download; the call's catch then rejects it if the interrupt makes the
    // transfer fail.
    downloads.shutdownNow();
  }
}
