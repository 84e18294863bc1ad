/*
 * Lets the user edit the server URL, token and speaker option, saves them through Config, and
 * starts or stops GatewayService as a foreground service. On creation it registers itself as the
 * service's static listener so onLog and onState update the log and status views. It starts the
 * service itself when it is not running and CALL_PHONE is already granted, asks for missing
 * permissions, and runs a silent update check. An update check that finds a version stores its
 * path in rutaApkNueva, and the update button later passes that path to
 * Actualizador.bajarEInstalar.
 */
package digital.diafer.cabina.gateway;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad principal: URL, token, permisos, Conectar/Detener.
 *
 * Al abrirse (y con el botón “Buscar actualizaciones”) consulta si hay una
 * versión nueva y, si la hay, muestra el botón para descargarla e instalarla.
 */
public class MainActivity extends Activity implements GatewayService.Listener {

    private EditText edtUrl, edtToken;
    private CheckBox chkAltavoz;
    private TextView txtTitulo, txtEstado, txtLog;
    private ScrollView scrollLog;
    private Button btnActualizar;
    /**
     * Default path the update button uses until an update check reports one; the button stays
     * hidden until such a report.
     */
    private String rutaApkNueva = "/static/cabina-gateway.apk"; // se sobrescribe al detectar versión

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        edtUrl = findViewById(R.id.edtUrl);
        edtToken = findViewById(R.id.edtToken);
        chkAltavoz = findViewById(R.id.chkAltavoz);
        txtTitulo = findViewById(R.id.txtTitulo);
        txtEstado = findViewById(R.id.txtEstado);
        txtLog = findViewById(R.id.txtLog);
        scrollLog = findViewById(R.id.scrollLog);
        btnActualizar = findViewById(R.id.btnActualizar);
        Button btnConectar = findViewById(R.id.btnConectar);
        Button btnDetener = findViewById(R.id.btnDetener);
        Button btnPermisos = findViewById(R.id.btnPermisos);
        Button btnBateria = findViewById(R.id.btnBateria);
        Button btnBuscarUpd = findViewById(R.id.btnBuscarUpd);

        // Shows the running app version in the title.
        txtTitulo.setText("Cabina COD Gateway v" + Actualizador.versionName(this));

        edtUrl.setText(Config.getUrl(this));
        edtToken.setText(Config.getToken(this));
        chkAltavoz.setChecked(Config.isAltavoz(this));

        btnActualizar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Actualizador.bajarEInstalar(MainActivity.this, rutaApkNueva);
            }
        });
        btnBuscarUpd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only URL and token are persisted before a manual check; unlike Conectar, the
                // speaker checkbox is not saved here.
                Config.setUrl(MainActivity.this, edtUrl.getText().toString());
                Config.setToken(MainActivity.this, edtToken.getText().toString());
                comprobarActualizacion(true);
            }
        });

        btnConectar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All three fields are written to Config before the service is started, so they
                // are already stored when it starts.
                Config.setUrl(MainActivity.this, edtUrl.getText().toString());
                Config.setToken(MainActivity.this, edtToken.getText().toString());
                Config.setAltavoz(MainActivity.this, chkAltavoz.isChecked());
                // Android expects a service started this way to call startForeground shortly
                // after.
                startForegroundService(new Intent(MainActivity.this, GatewayService.class));
            }
        });
        btnDetener.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopService(new Intent(MainActivity.this, GatewayService.class));
            }
        });
        btnPermisos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { requestAllPermissions(); }
        });
        btnBateria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system prompt to exempt this app from battery optimization; the data
                // URI must be "package:" followed by this app's package name.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        });

        // Registered before the running check so messages from a service started just below reach
        // this activity.
        GatewayService.setListener(this);
        // An already running service is not restarted; the status is shown with the stored URL.
        if (GatewayService.running) {
            txtEstado.setText("Estado: Conectado · " + Config.getUrl(this));
        } else if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            // Starts on its own only once CALL_PHONE is granted; on a first launch without it, the
            // user presses Conectar after granting.
            startForegroundService(new Intent(this, GatewayService.class));
        }

        // Runs on every creation but shows no dialog when nothing is missing.
        requestAllPermissions();
        comprobarActualizacion(false);   // silenciosa al abrir
    }

    /** Consulta si hay una versión nueva y, si la hay, muestra el botón de actualizar. */
    private void comprobarActualizacion(final boolean manual) {
        // With hay true, the path and version are kept and the button is shown; otherwise it is
        // hidden, and only a manual check logs "up to date", so the silent startup check stays
        // quiet.
        Actualizador.comprobarAsync(this, new Actualizador.Aviso() {
            public void resultado(boolean hay, String version, String ruta) {
                if (hay) {
                    rutaApkNueva = ruta;
                    btnActualizar.setText("⬆️ Actualizar a v" + version
                            + " (tienes v" + Actualizador.versionName(MainActivity.this) + ")");
                    btnActualizar.setVisibility(Button.VISIBLE);
                    onLog("Flota: disponible nueva versión v" + version);
                } else {
                    btnActualizar.setVisibility(Button.GONE);
                    if (manual) onLog("Flota: ya tienes la última versión (v"
                            + Actualizador.versionName(MainActivity.this) + ").");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the static listener so the service stops calling into this destroyed activity's
        // views.
        GatewayService.setListener(null);
        super.onDestroy();
    }

    private void requestAllPermissions() {
        List<String> pend = new ArrayList<String>();
        String[] perms = new String[] {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.RECORD_AUDIO
        };
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) pend.add(p);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            pend.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!pend.isEmpty()) {
            // Asks for all missing permissions in one request, with request code 101.
            requestPermissions(pend.toArray(new String[0]), 101);
        }
    }

    @Override
    public void onLog(final String msg) {
        // A message containing a newline replaces the whole log, while a one-line message is
        // appended; for example, "A\nB" replaces the text, then "C" makes it "A\nB\nC".
        if (msg.contains("\n")) {
            txtLog.setText(msg);
        } else {
            txtLog.append("\n" + msg);
        }
        // Posted so scrolling happens after the new text is laid out, reaching the real bottom
        // instead of the old one.
        scrollLog.post(new Runnable() {
            public void run() { scrollLog.fullScroll(ScrollView.FOCUS_DOWN); }
        });
    }

    @Override
    public void onState(final String s) { txtEstado.setText("Estado: " + s); }
}
