package TalraVik;

/**
 * An element of any tag whose content is kept as read and written back unchanged.
 */
class InnerElement extends AsnElement {
	public InnerElement() {
	}

	@Override
	public void encode(AsnEncoder oenc) throws AsnException {
		oenc.write(tag, content, contentLength);
	}
}
