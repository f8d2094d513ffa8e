package config;

/** A source of configuration handed to a ClientSession. */
public interface ConfigSource {
}
