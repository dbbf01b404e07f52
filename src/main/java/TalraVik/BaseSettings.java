package TalraVik;

/**
 * The base of the connection settings.
 */
public class BaseSettings {
}
