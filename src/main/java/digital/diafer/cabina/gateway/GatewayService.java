/*
 * Runs a foreground service that polls "/api/gateway/orden" every two seconds on a worker thread.
 * Each reply is executed on the main thread: "llamar <number>" places a call and "colgar" ends
 * one. Status and log lines go through avisar, which appends to a static log on the main looper
 * and forwards them to one static listener. setListener replays the whole log to each new
 * listener. onDestroy clears hilo and interrupts it, which ends the poll loop.
 */
package digital.diafer.cabina.gateway;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.telecom.TelecomManager;

public class GatewayService extends Service {

    public interface Listener {
        void onLog(String msg);
        void onState(String s);
    }

    /**
     * True from the first start command until onDestroy.
     */
    public static volatile boolean running;
    private static Listener listener;
    private static final StringBuilder log = new StringBuilder();
    private volatile Thread hilo;

    public static void setListener(Listener l) {
        listener = l;
        // A newly attached screen receives all earlier lines at once, as one newline-joined
        // string.
        if (l != null && log.length() > 0) l.onLog(log.toString());
    }

    private static void avisar(String linea, String estado) {
        new Handler(Looper.getMainLooper()).post(() -> {
            log.append(linea).append("\n");
            // A null estado means the line is log-only and the state display is left unchanged.
            if (listener != null && estado != null) listener.onState(estado);
            if (listener != null) listener.onLog(linea);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("gateway", "Gateway", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "gateway").setSmallIcon(getApplicationInfo().icon).build());
        running = true;
        // Repeated start commands reuse the running poll thread instead of starting another.
        if (hilo == null) (hilo = new Thread(this::sondear)).start();
        return START_STICKY;
    }

    private void sondear() {
        String estado = "";
        // The loop exits once onDestroy sets hilo to null. The interrupt also breaks the sleep,
        // returning through InterruptedException.
        while (hilo == Thread.currentThread()) {
            try {
                Thread.sleep(2000);
                String orden = Config.leer(this, "/api/gateway/orden");
                // The assignment inside equals compares the old state with the new one.
                // "Conectado" is announced only on a change, e.g. the first success after an
                // error. An empty order is still posted and ejecutar ignores it.
                if (!estado.equals(estado = "Conectado · " + Config.getUrl(this))) avisar(estado, estado);
                new Handler(Looper.getMainLooper()).post(() -> ejecutar(orden));
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Every failure is announced. Setting estado to the error text makes the next
                // success announce "Conectado" again.
                avisar(estado = "Error: " + e.getMessage(), estado);
            }
        }
    }

    private void ejecutar(String orden) {
        if (orden.startsWith("llamar ")) {
            // substring(7) drops the "llamar " prefix, leaving the number.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orden.substring(7)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            avisar("Llamando a " + orden.substring(7), null);
            if (Config.isAltavoz(this)) getSystemService(AudioManager.class).setSpeakerphoneOn(true);
        } else if (orden.equals("colgar")) {
            getSystemService(TelecomManager.class).endCall();
            avisar("Llamada colgada", null);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        if (hilo != null) hilo.interrupt();
        hilo = null;
        avisar("Servicio detenido", "Detenido");
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
