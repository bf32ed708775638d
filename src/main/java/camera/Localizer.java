package camera;

/**
 * Implemented by the host app to supply its own texts.
 */
public interface Localizer {
    /**
     * Returns null to use the string resource.
     */
    String getLocalizedString(int stringId);
}
