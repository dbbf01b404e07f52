package TalraVik;

/**
 * The context an XmlParser resolves names in; the parser needs none of its own.
 */
public class XmlContext {
}
