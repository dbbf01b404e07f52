package TalraVik;

/**
 * The base of the block ciphers.
 */
public abstract class CipherBase {
}
