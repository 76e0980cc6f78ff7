/* Stand-in for the SIP library's config: reads an ini file ([section], then key=value lines); read-only. */
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LpConfig {
	// Keys are "section/key".
	private final Map<String, String> values = new HashMap<String, String>();

	// A missing or unreadable file gives an empty config.
	public LpConfig(File file) {
		if (file == null || !file.isFile()) return;
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else {
					int eq = line.indexOf('=');
					if (eq > 0) {
						values.put(section + "/" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					}
				}
			}
		} catch (IOException e) {
			values.clear();
		}
	}

	public String getString(String section, String key, String defaultValue) {
		String value = values.get(section + "/" + key);
		return value != null ? value : defaultValue;
	}
}
