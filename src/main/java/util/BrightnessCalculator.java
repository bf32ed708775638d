/*
 * Stateless helper that turns camera exposure settings into an APEX brightness value.
 */
package util;

public final class BrightnessCalculator {
    private BrightnessCalculator() {
    }

    /**
     * The APEX brightness value Bv = Av + Tv - Sv of an exposure in seconds, an ISO speed and an
     * f-number; null when one of them is unknown.
     */
    public static Float calculate(Float exposure, Integer iso, Float aperture) {
        if (exposure == null || iso == null || aperture == null) return null;
        double av = 2 * log2(aperture);
        double tv = -log2(exposure);
        // Dividing by 3.125 maps ISO to APEX speed: ISO 3200 gives 1024, so Sv = 10.
        double sv = log2(iso / 3.125);
        // For 0.1 s, ISO 3200 and f/1.8: 1.70 + 3.32 - 10 ≈ -4.98. Zero inputs give infinities,
        // not null.
        return (float) (av + tv - sv);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
