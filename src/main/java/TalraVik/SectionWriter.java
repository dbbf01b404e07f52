package TalraVik;

/**
 * A part of a request aggregate that writes itself through an XmlGenerator.
 */
interface SectionWriter {
	void write(XmlGenerator generator);
}
