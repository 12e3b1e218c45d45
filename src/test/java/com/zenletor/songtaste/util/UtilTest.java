/*
 * Checks Util's mm:ss and byte-size formats against fixed values, then builds a small folder tree
 * in a temporary folder to check the recursive size sum and the tree deletion.
 */
package com.zenletor.songtaste.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The formats the players and the settings page show, and the cache folder's size and removal. */
public class UtilTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void timeIsMinutesAndSecondsWithTwoDigitsEach() {
		assertEquals("00:00", Util.transalateTime(0));
		assertEquals("02:05", Util.transalateTime(125));
		// 3661 seconds is 61 minutes and 1 second, so minutes are never folded into hours.
		assertEquals("61:01", Util.transalateTime(3661));
	}

	@Test
	public void sizeTakesTheLargestUnitThatKeepsOneOrMore() {
		assertEquals("1023B", Util.convertFileSize(1023));
		assertEquals("1.50KB", Util.convertFileSize(1536));
		assertEquals("2.00MB", Util.convertFileSize(2 * 1024 * 1024));
		// 3 GB plus 256 MB is 3.25 GB, so the fraction shows with two decimals.
		assertEquals("3.25GB", Util.convertFileSize(3L * 1024 * 1024 * 1024 + 256L * 1024 * 1024));
	}

	@Test
	public void folderSizeCountsNestedFilesAndDeleteRemovesTheWholeTree() throws IOException {
		File root = temp.newFolder("songtaste");
		write(new File(root, "1.mp3"), 1000);
		File nested = new File(root, "nested");
		nested.mkdir();
		write(new File(nested, "2.png"), 24);
		// 1000 bytes at the top plus 24 in the sub-folder make 1024, so the nested file is
		// counted.
		assertEquals(1024, Util.getTotalSizeOfFilesInDir(root));
		// A path that does not exist is not a file and lists no children, so its size comes out as
		// 0 rather than an error.
		assertEquals(0, Util.getTotalSizeOfFilesInDir(new File(root, "missing")));

		Util.deleteDir(root);
		assertFalse(root.exists());
	}

	private static void write(File file, int bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
	}
}
