package TalraVik;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies a signed script. The script ends with its signature element,
 * <rsb:signature other='...' value='...'/>: value is the Base64 signature, made with the key of an
 * X.509 certificate (SHA256withRSA, SHA256withECDSA, SHA256withDSA), of the text before the element,
 * a zero byte and the other data.
 */
public class SignatureVerifier {
	private static final Pattern ELEMENT = Pattern.compile("<rsb:signature\\b([^>]*)/?>\\s*$");
	private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(['\"])(.*?)\\2", Pattern.DOTALL);

	private String data;

	public SignatureVerifier(Object owner) {
	}

	public void init(Object key, Object certificate, String data, Object hash, Object options) {
		this.data = data;
	}

	/**
	 * Returns the other data the signature covers; throws when the signature does not match. A null
	 * signature is read from the script.
	 */
	public String verify(String certificateFile, byte[] signature) throws Exception {
		if (data == null)
			throw new DataException("No script to verify.");
		if (certificateFile == null || certificateFile.length() == 0)
			throw new DataException("A certificate file must be specified.");
		Matcher element = ELEMENT.matcher(data);
		if (!element.find())
			throw new DataException("The script is not signed.");
		String other = "";
		String value = null;
		Matcher attr = ATTR.matcher(element.group(1));
		while (attr.find()) {
			if (attr.group(1).equalsIgnoreCase("other"))
				other = attr.group(3);
			else if (attr.group(1).equalsIgnoreCase("value"))
				value = attr.group(3);
		}
		if (signature == null) {
			if (value == null)
				throw new DataException("The script's signature has no value.");
			signature = Base64.getMimeDecoder().decode(value);
		}

		PublicKey key;
		InputStream in = new FileInputStream(certificateFile);
		try {
			key = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		} finally {
			in.close();
		}
		String algorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
		Signature verifier = Signature.getInstance("SHA256with" + algorithm);
		verifier.initVerify(key);
		verifier.update(data.substring(0, element.start()).getBytes(StandardCharsets.UTF_8));
		verifier.update((byte) 0);
		verifier.update(other.getBytes(StandardCharsets.UTF_8));
		if (!verifier.verify(signature))
			throw new DataException("The signature does not match the script.");
		return other;
	}
}
