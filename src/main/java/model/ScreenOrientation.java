/*
 * Screen orientations used by the capture screen.
 */
package model;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
