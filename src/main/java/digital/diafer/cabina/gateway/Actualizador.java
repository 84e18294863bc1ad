/*
 * Checks the server for a newer app version and installs a downloaded APK. comprobarAsync fetches
 * "/api/gateway/version" on a background thread and expects text of the form "<version> <path>".
 * It compares that version with the installed versionName through mayor and reports the result on
 * the main thread. bajarEInstalar first registers a receiver for the install status broadcast. It
 * then streams the APK at that path into a PackageInstaller session and commits with a
 * PendingIntent aimed at the receiver.
 */
package digital.diafer.cabina.gateway;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInstaller;
import android.os.*;
import android.widget.Toast;

public class Actualizador {

    public interface Aviso {
        void resultado(boolean hay, String version, String ruta);
    }

    public static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    public static void comprobarAsync(Context c, Aviso aviso) {
        new Thread(() -> {
            // Fallback used when the request throws: "0" never compares greater than a real
            // version, so a failed check reports no update.
            String v = "0 -";
            try {
                v = Config.leer(c, "/api/gateway/version");
            } catch (Exception e) {
            }
            String[] r = v.split(" ");
            new Handler(Looper.getMainLooper()).post(() -> aviso.resultado(mayor(r[0], versionName(c)), r[0], r[1]));
        }).start();
    }

    static boolean mayor(String a, String b) {
        // Padding with ".0.0.0" guarantees at least four parts, e.g. "1.1" vs "1.0" gives
        // [1,1,0,0,0] vs [1,0,0,0,0], and index 1 decides true. Parts must parse as int, equal
        // versions give false, and anything past the fourth part is ignored.
        String[] x = (a + ".0.0.0").split("\\."), y = (b + ".0.0.0").split("\\.");
        for (int i = 0; i < 4; i++) {
            if (!x[i].equals(y[i])) return Integer.parseInt(x[i]) > Integer.parseInt(y[i]);
        }
        return false;
    }

    public static void bajarEInstalar(Activity a, String ruta) {
        Intent fin = new Intent(a.getPackageName() + ".INSTALADO").setPackage(a.getPackageName());
        a.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // A missing status defaults to 1, which is not STATUS_PENDING_USER_ACTION. Only
                // that status launches the system confirmation screen carried in EXTRA_INTENT.
                if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 1) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    a.startActivity(i.getParcelableExtra(Intent.EXTRA_INTENT));
                }
            }
        }, new IntentFilter(fin.getAction()), Context.RECEIVER_NOT_EXPORTED);
        new Thread(() -> {
            try {
                PackageInstaller pi = a.getPackageManager().getPackageInstaller();
                // 1 is MODE_FULL_INSTALL.
                int id = pi.createSession(new PackageInstaller.SessionParams(1));
                PackageInstaller.Session s = pi.openSession(id);
                // A length of -1 means unknown size. pedir returns this same stream, so fsync
                // flushes what was written.
                try (var out = s.openWrite("app.apk", 0, -1)) {
                    s.fsync(Config.pedir(a, ruta, out));
                }
                // FLAG_MUTABLE lets the installer add its status extras to the explicit "fin"
                // intent, whose action matches the receiver's filter.
                s.commit(PendingIntent.getBroadcast(a, id, fin, PendingIntent.FLAG_MUTABLE).getIntentSender());
            } catch (Exception e) {
                a.runOnUiThread(() -> Toast.makeText(a, "Error al actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
