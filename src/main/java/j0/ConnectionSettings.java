/*
 * The defaults give 10 seconds to connect and 30 to read; the fields are public and mutable.
 */
package j0;

/**
 * Timeouts in milliseconds for the liveness service's requests.
 */
public class ConnectionSettings {
    public int connectTimeout = 10000;
    public int readTimeout = 30000;
}
