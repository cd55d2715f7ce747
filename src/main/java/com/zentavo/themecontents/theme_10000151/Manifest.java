/*
 * Holds the single permission-name constant for the theme agent's provider.
 */
package com.zentavo.themecontents.theme_10000151;

public final class Manifest {
    public static final class permission {
        public static final String THEME=
            "com.skt.sptagentgl.ThemeProvider.THEME";
    }
}
