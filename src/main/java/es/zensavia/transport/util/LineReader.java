/*
 * Finds one line of a text file by its 0-based index and returns what follows a token on it. A
 * missing line or token yields null, and a failed read throws.
 */
package es.zensavia.transport.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class LineReader {

	/**
	 * Returns the text after the first occurrence of {@code token} in the line at the
	 * 0-based index {@code indexLine} of {@code file}, or null when the file has no such
	 * line or the line lacks the token.
	 */
	public static String valueAfter(String file, int indexLine, String token) throws IOException {
		// Reads the whole file on every call. A missing file throws an IOException instead of
		// giving null.
		List<String> lines = Files.readAllLines(Paths.get(file));
		if (indexLine < 0 || indexLine >= lines.size()) {
			return null;
		}
		String line = lines.get(indexLine);
		int at = line.indexOf(token);
		// For "root=/tmp=x" and "=", at is 4, so the result is "/tmp=x".
		return at < 0 ? null : line.substring(at + token.length());
	}
}
