/*
 * Checks two CommonUtilities rules: splitFile's parts come back in chunk order and join to the
 * exact original bytes, with deletePath removing the parts but not the source. The message cache
 * appends only the rows it lacks when told to append, replaces its rows otherwise, and can be
 * deleted.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.chat2co.utils.CommonUtilities;

import org.json.JSONArray;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** The rules of CommonUtilities that file transfer and the chat caches rest on. */
public class UtilitiesTest extends AppTest {
	@Test
	public void splitFileGivesPartsInChunkOrderThatMergeBackWhole() throws Exception {
		// Two full chunks plus one byte, so the split gives three parts and the last holds a
		// single byte.
		byte[] data = new byte[2 * Configure.CHUNK_SIZE + 1];
		// A fixed seed makes the content the same on every run.
		new Random(7).nextBytes(data);
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), data);

		CommonUtilities.splitFile(file);
		List<File> parts = CommonUtilities.listOfFilesToMerge(file);
		assertEquals(3, parts.size());
		assertEquals(1, parts.get(2).length());
		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		for (File part : parts) {
			merged.write(Files.readAllBytes(part.toPath()));
		}
		assertArrayEquals(data, merged.toByteArray());

		CommonUtilities.deletePath(file);
		assertTrue(CommonUtilities.listOfFilesToMerge(file).isEmpty());
		// The parts are gone while the original file is still there.
		assertTrue(file.exists());
	}

	@Test
	public void messageCacheAppendsNewRowsOnceReplacesOtherwiseAndDeletes() throws Exception {
		JSONArray first = new JSONArray("[{\"message\":\"a\"},{\"message\":\"b\"}]");
		CommonUtilities.saveMessagesCache("chat", first, false);
		// Appending adds only rows not already cached: "b" is present, so only "c" joins and the
		// order stays a, b, c.
		CommonUtilities.saveMessagesCache("chat", new JSONArray("[{\"message\":\"b\"},{\"message\":\"c\"}]"), true);
		assertEquals("[{\"message\":\"a\"},{\"message\":\"b\"},{\"message\":\"c\"}]", CommonUtilities.loadMessagesCache("chat").toString());

		// With append false the cache is replaced, leaving the single row "z".
		CommonUtilities.saveMessagesCache("chat", new JSONArray("[{\"message\":\"z\"}]"), false);
		assertEquals(1, CommonUtilities.loadMessagesCache("chat").length());

		CommonUtilities.deleteMessagesCache("chat");
		assertNull(CommonUtilities.loadMessagesCache("chat"));
		// After the delete the message cache loads as null, while the room-list cache, with
		// nothing saved to it here, loads as an empty array.
		assertEquals(0, CommonUtilities.loadRoomClientsCache().length());
	}
}
