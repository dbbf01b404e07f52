package TalraVik;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate of a request: its element, holding its parts in order; one with nothing set is not
 * written.
 */
class XmlSection implements SectionWriter {
	final String name;
	final List<SectionWriter> parts = new ArrayList<>();

	XmlSection(String name, SectionWriter... parts) {
		this.name = name;
		this.parts.addAll(List.of(parts));
	}

	@Override
	public void write(XmlGenerator generator) {
		XmlGenerator inner = new XmlGenerator();
		for (SectionWriter part : parts)
			part.write(inner);
		generator.element(name, inner.toString());
	}
}
