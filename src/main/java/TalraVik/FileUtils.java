/*
 * Provides small file helpers: a blank-string test that defers to CommonUtils, and a whole-file
 * read decoded as UTF-8.
 */
package TalraVik;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

/**
 * File helpers of the script operations.
 */
public class FileUtils {
	public static boolean isEmpty(String value) {
		return CommonUtils.isBlank(value);
	}

	public static String loadFile(RSBContext context, String fileName) throws RSBException {
		try {
			// A relative fileName resolves against the process's working directory.
			return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Any read failure is reported as an RSBException with code "rsb:read", naming the
			// file.
			throw new RSBException("rsb:read", "Unable to read the file " + fileName + ": " + e.getMessage());
		}
	}
}
