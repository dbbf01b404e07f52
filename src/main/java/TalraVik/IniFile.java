package TalraVik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The sections of an ini file: "[name]" lines, each followed by its "key=value" lines. A file that
 * can't be read gives no sections.
 */
public class IniFile {
	public Vector<IniSection> sections = new Vector<IniSection>();

	public IniFile() {
	}

	public IniFile(String path) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			IniSection section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = new IniSection();
					section.name = line.substring(1, line.length() - 1).trim();
					sections.add(section);
				} else if (section != null && eq > 0 && !line.startsWith(";")) {
					section.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (java.io.IOException e) {
		}
	}
}
