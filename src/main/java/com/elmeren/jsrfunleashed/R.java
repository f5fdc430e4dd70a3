package com.elmeren.jsrfunleashed;

// Sólo los recursos que el código usa: icono de lanzador y nombre de la app
public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }
}
