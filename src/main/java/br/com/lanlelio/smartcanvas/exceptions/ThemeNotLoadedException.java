/*
 * Unchecked exception for an unloaded theme that keeps an availability flag and writes it into its
 * message.
 */
package br.com.lanlelio.smartcanvas.exceptions;

public class ThemeNotLoadedException extends RuntimeException {
    private final boolean themeAvailable;

    public ThemeNotLoadedException(boolean themeIsAvailable) {
        super(String.format("THEME_IS_AVAILABLE: %s", themeIsAvailable));
        themeAvailable = themeIsAvailable;
    }
}
