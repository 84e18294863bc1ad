/*
 * Keeps the server URL, bearer token and speaker flag in private "config" preferences, defaulting
 * to "" and false. It also performs authenticated GET requests against that URL. pedir copies a
 * response body into the caller's stream, and leer wraps it to return short text.
 */
package digital.diafer.cabina.gateway;

import android.content.*;

import java.io.*;
import java.net.*;

public class Config {

    static SharedPreferences p(Context c) { return c.getSharedPreferences("config", Context.MODE_PRIVATE); }

    public static String getUrl(Context c) { return p(c).getString("url", ""); }
    public static void setUrl(Context c, String v) { p(c).edit().putString("url", v).apply(); }
    public static String getToken(Context c) { return p(c).getString("token", ""); }
    public static void setToken(Context c, String v) { p(c).edit().putString("token", v).apply(); }
    public static boolean isAltavoz(Context c) { return p(c).getBoolean("altavoz", false); }
    public static void setAltavoz(Context c, boolean v) { p(c).edit().putBoolean("altavoz", v).apply(); }

    static <T extends OutputStream> T pedir(Context c, String ruta, T out) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(getUrl(c) + ruta).openConnection();
        con.setRequestProperty("Authorization", "Bearer " + getToken(c));
        int code = con.getResponseCode();
        if (code / 100 != 2) throw new IOException("HTTP " + code);
        try (InputStream in = con.getInputStream()) {
            byte[] b = new byte[8192];
            // Copies in 8 KB chunks until read returns -1. An empty 204 body writes nothing.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out;
    }

    static String leer(Context c, String ruta) throws IOException {
        // Trimming removes trailing newlines, so a 204 reply yields "".
        return pedir(c, ruta, new ByteArrayOutputStream()).toString().trim();
    }
}
