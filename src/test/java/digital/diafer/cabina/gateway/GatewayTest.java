/*
 * Robolectric tests that drive MainActivity against a local stub server process and check the text
 * on screen. correr simulates time passing: it hands started-service intents to a single
 * ServiceController, destroys the service when it is stopped, and idles the main looper. pasos
 * runs a small script of view ids: "id text" sets text, "id" clicks, and "esperar n" runs for n
 * seconds. Arranque plays a script from -Dpasos.
 */
package digital.diafer.cabina.gateway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.widget.TextView;
import java.io.PrintWriter;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    static ServiceController<GatewayService> servicio;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static MainActivity abrir() throws Exception {
        // 4096 is GET_PERMISSIONS. Granting every requested permission first means the activity
        // should not ask for any.
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(), 4096).requestedPermissions);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void correr(long ms) throws Exception {
        for (long fin = System.currentTimeMillis() + ms; System.currentTimeMillis() < fin; Thread.sleep(50)) {
            // The first started intent creates the controller. After each intent the update clause
            // delivers a start command to that same service.
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; servicio.startCommand(0, 1)) {
                if (servicio == null) servicio = Robolectric.buildService(GatewayService.class, i).create();
            }
            if (shadowOf(app()).getNextStoppedService() != null) parar();
            ShadowLooper.idleMainLooper();
        }
    }

    static void parar() {
        if (servicio != null) servicio.destroy();
        servicio = null;
    }

    static String texto(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String pantalla(Activity a) {
        return texto(a, R.id.txtTitulo) + "\n" + texto(a, R.id.txtEstado) + "\n" + texto(a, R.id.txtLog)
                + (a.findViewById(R.id.btnActualizar).isShown() ? "\n" + texto(a, R.id.btnActualizar) : "");
    }

    static void pasos(Activity a, String... pasos) throws Exception {
        for (String paso : pasos) {
            // Only the first space separates the id from the text. "esperar" is checked before
            // ids, and an unknown name with no argument is skipped.
            String[] p = paso.trim().split(" ", 2);
            int id = a.getResources().getIdentifier(p[0], "id", a.getPackageName());
            if (p[0].equals("esperar")) correr(Long.parseLong(p[1]) * 1000);
            else if (p.length > 1) ((TextView) a.findViewById(id)).setText(p[1]);
            else if (id != 0) a.findViewById(id).performClick();
        }
    }

    Process servidor;
    PrintWriter ordenes;

    void servidor(String version) throws Exception {
        // Arguments are port, token "t", the advertised version, and pom.xml served as the APK
        // bytes.
        servidor = new ProcessBuilder("java", "stubs/Servidor.java", "18765", "t", version, "pom.xml").start();
        ordenes = new PrintWriter(servidor.getOutputStream(), true);
        // Blocks until the server prints its startup line, so it is listening before use.
        servidor.getInputStream().read();
        Config.setUrl(app(), "http://127.0.0.1:18765");
        Config.setToken(app(), "t");
    }

    @After
    public void fin() {
        parar();
        servidor.destroy();
    }

    void esperar(BooleanSupplier c) throws Exception {
        // Waits up to 100 rounds of 100 ms, about ten seconds, before asserting.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) correr(100);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void ajustesPermisosYServicio() throws Exception {
        servidor("1.0");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        // Queued early so the first authorized poll receives it. Token "otro" first yields HTTP
        // 401.
        ordenes.println("llamar 600111222");
        pasos(a, "edtToken otro", "chkAltavoz", "btnConectar", "btnBateria");
        assertEquals("package:digital.diafer.cabina.gateway", shadowOf(a).getNextStartedActivity().getDataString());
        esperar(() -> pantalla(a).contains("Estado: Error: HTTP 401"));
        assertFalse(pantalla(a).contains("Flota"));
        MainActivity b = abrir();
        // abrir granted everything, so no permission request is expected.
        assertNull(shadowOf(b).getLastRequestedPermission());
        pasos(b, "edtToken t", "btnConectar", "btnBuscarUpd");
        esperar(() -> pantalla(b).contains("Llamando a 600111222"));
        assertEquals("tel:600111222", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(servicio.get()).getLastForegroundNotification() != null
                && app().getSystemService(android.media.AudioManager.class).isSpeakerphoneOn());
        ordenes.println("colgar");
        esperar(() -> pantalla(b).matches("(?s).*ya tienes la última versión \\(v1.0\\)\\..*Llamada colgada"));
        MainActivity c = abrir();
        // A fresh activity shows the log replayed by setListener.
        assertTrue(pantalla(c).matches("(?s).*Conectado · http://127.0.0.1:18765\n.*Error: HTTP 401\n.*Llamando a 600111222\n.*"));
        pasos(c, "edtToken x", "chkAltavoz", "btnBuscarUpd", "esperar 1", "btnDetener");
        // Queued after stopping, so the order must not be executed.
        ordenes.println("llamar 1");
        correr(3000);
        assertTrue(!GatewayService.running && pantalla(c).matches("(?s).*Estado: Detenido\n.*Servicio detenido"));
        assertEquals("xtrue", texto(c = abrir(), R.id.edtToken) + ((android.widget.CheckBox) c.findViewById(R.id.chkAltavoz)).isChecked());
    }

    @Test
    public void versionNuevaSeMuestraYSeInstala() throws Exception {
        // Version 1.1 is greater than the installed 1.0, so the update button appears.
        servidor("1.1");
        MainActivity a = abrir();
        esperar(() -> a.findViewById(R.id.btnActualizar).isShown());
        assertTrue(pantalla(a).matches("(?s)Cabina COD Gateway v1.0\n.*nueva versión v1.1.*\n⬆️ Actualizar a v1.1 \\(tienes v1.0\\)"));
        pasos(a, "btnActualizar");
        esperar(() -> !shadowOf(app()).getBroadcastIntents().isEmpty());
        // Nothing listens on port 9, so the check fails and the button is expected hidden.
        pasos(a, "edtUrl http://127.0.0.1:9", "btnBuscarUpd", "esperar 1");
        assertFalse(a.findViewById(R.id.btnActualizar).isShown());
    }

    /** The start: plays -Dpasos on MainActivity, doing the host's part. */
    @RunWith(RobolectricTestRunner.class)
    public static class Arranque {
        @Test
        public void arrancar() throws Exception {
            MainActivity a = abrir();
            // Steps are separated by ';'. After each step and a three-second wait, started
            // activities and the screen text are printed.
            for (String paso : System.getProperty("pasos", "").split(";")) {
                pasos(a, paso, "esperar 3");
                for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) System.out.println(i.toUri(0));
                System.out.println("> " + paso + "\n" + pantalla(a));
            }
            parar();
        }
    }
}
