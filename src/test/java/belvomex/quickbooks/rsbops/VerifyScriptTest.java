/*
 * Creates an RSA key pair and certificate with the JDK keytool in a temporary directory, signs a
 * short script and runs the rsbVerifyScript operation over it three ways. The signature covers the
 * script bytes, a zero byte, then the other value, all in UTF-8, and is appended to the script as
 * an rsb:signature element. The verify helper passes the script as a file path or as text and
 * expects exactly one result item. A signed file succeeds and returns the other value, while
 * altered or unsigned text fails with a reason.
 */
package belvomex.quickbooks.rsbops;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.quickbooks.OperationContext;
import belvomex.quickbooks.RSBItem;

class VerifyScriptTest {
	@TempDir
	Path dir;

	private void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Uses the keytool from the running JDK's own bin directory, so no tool on the path is
		// needed.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read before waiting and shown as the assertion message if keytool exits with a
		// nonzero code.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	private RSBItem verify(String inputName, String value, String certificate) throws Exception {
		RSBItem input = new RSBItem();
		input.setAttr(inputName, value);
		input.setAttr("certificate", certificate);
		// The input name picks the source: "file" reads a path and "data" takes the script text
		// itself.
		RSBItem[] feed = new OperationContext(null, null, null).getFeed("rsbVerifyScript", input);
		assertEquals(1, feed.length);
		return feed[0];
	}

	@Test
	void acceptsASignedScriptAndRefusesAChangedOne() throws Exception {
		String store = dir.resolve("test.p12").toString();
		String cert = dir.resolve("test.cer").toString();
		keytool("-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "t",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Script Test", "-validity", "2");
		keytool("-exportcert", "-keystore", store, "-storepass", "secret", "-alias", "t", "-rfc", "-file", cert);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		String script = "<rsb:set attr='name' value='Acme'/>\n<rsb:push/>\n";
		String other = "2026-12-17T08:00:00Z";
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) keys.getKey("t", "secret".toCharArray()));
		signer.update(script.getBytes(StandardCharsets.UTF_8));
		// The verifier has to hash this same layout, script, zero byte, then other, or a correct
		// signature would not match.
		signer.update((byte) 0);
		signer.update(other.getBytes(StandardCharsets.UTF_8));
		String signed = script + "<rsb:signature other='" + other + "' value='"
				+ Base64.getEncoder().encodeToString(signer.sign()) + "'/>\n";

		Path file = dir.resolve("script.rsb");
		Files.writeString(file, signed);
		RSBItem ok = verify("file", file.toString(), cert);
		assertEquals("SUCCESS", ok.getAttr("rsb:result"));
		// The signed other value is returned as rsb:other.
		assertEquals(other, ok.getAttr("rsb:other"));

		// Changing one letter of the signed script makes the check fail while the signature
		// element stays in place.
		RSBItem changed = verify("data", signed.replace("Acme", "Acne"), cert);
		assertEquals("FAILURE", changed.getAttr("rsb:result"));
		assertEquals("The signature does not match the script.", changed.getAttr("rsb:reason"));

		// Without a signature element the result fails with its own reason, separate from a
		// mismatch.
		RSBItem unsigned = verify("data", script, cert);
		assertEquals("FAILURE", unsigned.getAttr("rsb:result"));
		assertEquals("The script is not signed.", unsigned.getAttr("rsb:reason"));
	}
}
