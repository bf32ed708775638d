/*
 * Plain public fields, filled by the detector and sent as JSON keys by LivenessApiClient.verify.
 */
package j0;

/**
 * What the detector hands over for a verification: Base64 texts, and the session it belongs to.
 */
public class VerifyRequest {
    public String publicKey;
    public String image;
    public String video;
    public String sessionId;
    public String token;
}
