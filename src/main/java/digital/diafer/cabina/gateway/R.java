package digital.diafer.cabina.gateway;

public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }
    public static final class id {
        public static final int btnActualizar = 0x7f020000;
        public static final int txtTitulo = 0x7f02000c;
        public static final int edtUrl = 0x7f020008;
        public static final int edtToken = 0x7f020007;
        public static final int chkAltavoz = 0x7f020006;
        public static final int btnConectar = 0x7f020003;
        public static final int btnDetener = 0x7f020004;
        public static final int btnPermisos = 0x7f020005;
        public static final int btnBateria = 0x7f020001;
        public static final int btnBuscarUpd = 0x7f020002;
        public static final int txtEstado = 0x7f02000a;
        public static final int txtLog = 0x7f02000b;
        public static final int scrollLog = 0x7f020009;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
}
