/*
 * Checks LineReader.valueAfter on a three-line file. It covers the text after the first token, an
 * index past the end and a line without the token.
 */
package es.zensavia.transport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsValueAfterFirstTokenOnIndexedLineOrNull() throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), "a=1\nroot=/tmp=x\nplain\n".getBytes("UTF-8"));
		String path = file.getPath();

		// The first "=" is at index 4, so the later "=" stays in the result.
		assertEquals("/tmp=x", LineReader.valueAfter(path, 1, "="));
		// The trailing newline adds no fourth line, so index 3 is past the end.
		assertNull(LineReader.valueAfter(path, 3, "="));
		// "plain" has no "=", so the result is null.
		assertNull(LineReader.valueAfter(path, 2, "="));
	}
}
