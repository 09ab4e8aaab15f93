/*
 * Checks PathResolver against small temporary files: hasNumericValue with a missing file or a line
 * past the end, and findRoot with a line lacking the token or a missing file. root is static, so
 * the test sets it itself first.
 */
package es.zensavia.transport.monitoring.a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hasNumericValueIsFalseForMissingFileAndLinePastEnd() throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), "value=42\n".getBytes("UTF-8"));

		assertFalse(PathResolver.hasNumericValue(new File(tmp.getRoot(), "missing").getPath(), 0));
		// The file holds one line, so index 1 is past its end.
		assertFalse(PathResolver.hasNumericValue(file.getPath(), 1));
	}

	@Test
	public void findRootKeepsRootWhenLineLacksToken() throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), "root /tmp\n".getBytes("UTF-8"));
		File before = tmp.getRoot();
		// Sets the shared static root to a known object, so assertSame shows findRoot left it
		// alone.
		PathResolver.root = before;

		PathResolver.findRoot(file.getPath(), 0, "=");

		assertSame(before, PathResolver.root);
	}

	@Test(expected = IOException.class)
	public void findRootThrowsForMissingFile() throws IOException {
		// The file is never created, so the read failure must come out of findRoot as an
		// IOException.
		PathResolver.findRoot(new File(tmp.getRoot(), "missing").getPath(), 0, "=");
	}
}
