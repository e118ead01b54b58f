/*
 * Reads typed configuration values by string key, with one getter per value type.
 */
package app.config;

public interface ConfigReader {
    boolean getBoolean(String key);
    long getLong(String key);
    double getDouble(String key);
    int getInt(String key);
    String getString(String key);
}
