/*
 * Robolectric tests for file transfer in Ann's chat with Bob and for the My files screen. Bob is a
 * Peer on the test server who plays the other side: offer and serve send Ann a file, answering
 * each chunk request in turn, while offered and fetch take a file Ann picked by asking for chunks
 * until one comes without data. The field next holds the chunk serve expects next and is reset by
 * each offer. Progress and outcome are read from the upload adapter's first row, toasts, dialogs
 * and the download folder.
 */
package com.gardafen.chat2co;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.chat2co.utils.CommonUtilities;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public class FilesTest extends AppTest {
	MainActivity main;
	Peer bob;
	String ann;
	int next;

	void chatWithBob() throws Exception {
		ann = loginApp("annie", "Ann");
		bob = new Peer("bobby", "Bob");
		bob.say(ann, "hello", false);
		main = startMain();
		waitFor("the chat with Bob", () -> bob.idHash.equals(main.current_chat_id));
	}

	static File file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// The random generator is seeded with the size, so the bytes depend only on the size and
		// stay the same from run to run.
		new Random(size).nextBytes(data);
		File f = new File(Chat2Application.getInstance().getFilesDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	void grant() {
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Bob offers the file to Ann as the app does. */
	void offer(File f) {
		// Resetting next makes serve expect chunk 0 of this new transfer.
		next = 0;
		bob.signaling.sendFileInfo(ann, f, bob.idHash, bob.uid, bob.name, "", f.getName());
	}

	/** Bob answers Ann's chunk requests as the app's sender does, until done holds. */
	void serve(File f, BooleanSupplier done) {
		waitFor("the transfer of " + f.getName(), () -> {
			Object o = bob.event("GardaFenFileSent");
			JSONObject r = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
			// Only a request for this file and for chunk next is answered, so the same request
			// seen on a later poll is not answered twice.
			if (r.optString("elid").equals(f.getName()) && r.optInt("chunk") == next) {
				int chunk = next++;
				try {
					// The long cast keeps chunk times CHUNK_SIZE from overflowing int; a chunk
					// starting beyond the file end is answered with null data, which ends the
					// transfer.
					if ((long) chunk * Configure.CHUNK_SIZE > f.length()) {
						bob.signaling.dataTransfer(r.getString("from"), f.getName(), chunk, null);
					} else {
						// The file is split into parts once, at chunk 0, and later chunks read
						// those stored parts.
						if (chunk == 0) CommonUtilities.splitFile(f);
						List<File> parts = CommonUtilities.listOfFilesToMerge(f);
						if (chunk < parts.size()) bob.signaling.dataTransfer(r.getString("from"), f.getName(), chunk, Files.readAllBytes(parts.get(chunk).toPath()));
					}
				} catch (Exception e) {
					// Checked exceptions inside the lambda are rethrown as AssertionError so the
					// test fails.
					throw new AssertionError(e);
				}
			}
			return done.getAsBoolean();
		});
	}

	static File downloaded(String name) {
		return new File(CommonUtilities.pathExternalStorage() + Configure.DOWNLOAD_PATH, name);
	}

	ChatUpload row() {
		// Null when no transfer row is shown, which tests use to see a transfer finish.
		return main.chatUploadAdapter.getCount() == 0 ? null : main.chatUploadAdapter.getItem(0);
	}

	/** Taps the photo button and picks f in the file chooser. */
	void pick(File f) {
		main.findViewById(R.id.btnPhoto).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser must be the next started activity; the picked file's Uri comes back as a
		// RESULT_OK result.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	JSONObject offered(String name) {
		// Waits for an offer whose fname matches, so an earlier offer in the same test is not
		// taken.
		waitFor("the offer of " + name, () -> bob.event("GardaFenFileList") instanceof JSONObject
				&& ((JSONObject) bob.event("GardaFenFileList")).optString("fname").equals(name));
		return (JSONObject) bob.event("GardaFenFileList");
	}

	/** Bob takes Ann's offer as the app does: asks chunk after chunk until one comes without data. */
	byte[] fetch(JSONObject offer, IntConsumer eachChunk) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int chunk = 0; ; chunk++) {
			bob.signaling.requestTransfer(offer.getString("from"), offer.getString("elid"), chunk);
			// c copies chunk because the lambda needs an effectively final value; matching the
			// chunk number skips a reply to the previous request.
			int c = chunk;
			waitFor("chunk " + chunk, () -> bob.event("GardaFenFileReceived") instanceof JSONObject
					&& ((JSONObject) bob.event("GardaFenFileReceived")).optInt("chunk", -1) == c);
			JSONObject part = (JSONObject) bob.event("GardaFenFileReceived");
			// A reply without data ends the file, and the bytes of each earlier reply are appended
			// in order.
			if (!part.has("data")) return got.toByteArray();
			got.write((byte[]) part.get("data"));
			eachChunk.accept(chunk);
		}
	}

	@Test
	public void sendFileFromChat() throws Exception {
		chatWithBob();
		File doc = file("doc.bin", 123456);
		pick(doc);
		JSONObject offer = offered("doc.bin");
		assertEquals(123456, offer.getLong("fsize"));
		assertEquals("application/octet-stream", offer.getString("ftype"));
		assertEquals("Sending doc.bin (124.0 KB) to Bob", row().getMessage());
		// Progress is checked after each chunk Bob takes: with 50000-byte chunks chunk 0 gives 0,
		// chunk 1 gives 1*50000*100/123456 = 40 after integer division and chunk 2 gives 81.
		byte[] got = fetch(offer, chunk -> assertEquals(chunk * 50000 * 100 / 123456, Math.round(row().getProgress())));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), got);
		// After the data-less end chunk the upload row is gone and a toast reports success.
		assertEquals(0, main.chatUploadAdapter.getCount());
		assertEquals(main.getString(R.string.the_files_have_been_uploaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoGoesScaledDownEmptyFileGoesOfflineAndGroupChatsRefuse() throws Exception {
		chatWithBob();
		File photo = new File(main.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 4000 by 100 PNG must arrive as a JPEG scaled to 1000 pixels wide.
			Bitmap.createBitmap(4000, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pick(photo);
		byte[] jpeg = fetch(offered("photo.png"), chunk -> { });
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(1000, sent.getWidth());
		// The first two bytes must be 0xFF 0xD8, the JPEG start marker.
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));

		pick(file("empty.txt", 0));
		// An empty file is still offered and its transfer ends with no bytes.
		assertEquals(0, fetch(offered("empty.txt"), chunk -> { }).length);
		assertEquals(main.getString(R.string.the_files_have_been_uploaded), ShadowToast.getTextOfLatestToast());

		// Cat is only registered and has no connected peer, so sending a file to Cat is refused
		// with a dialog.
		String cat = CommonUtilities.generateParticipantId(register("catty", "Cat", "secret1").getJSONObject("data").getString("uid"));
		main.onNewIntent(chat(cat, "0"));
		waitFor("the chat with Cat", () -> cat.equals(main.current_chat_id));
		pick(file("note.txt", 5));
		waitFor("the refusal", () -> main.chatUploadAdapter.getCount() == 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The recipient is not available to receive files.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(main).clearNextStartedActivities();
		// In a group chat (is_group "1") the photo button starts no chooser and shows a dialog
		// instead.
		main.onNewIntent(chat("g1", "1"));
		main.findViewById(R.id.btnPhoto).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.sorry_the_chat_group_does_not_support_file_sharing_for_this_moment),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void receiveFileInChat() throws Exception {
		chatWithBob();
		grant();
		File doc = file("doc.bin", 123456);
		offer(doc);
		// The first serve stops once the download row shows progress, to check its text
		// mid-transfer; the second serves the rest until the file is in the download folder.
		serve(doc, () -> row() != null && row().getProgress() > 0);
		assertEquals("Receiving doc.bin (124.0 KB) from Bob", row().getMessage());
		assertEquals(40, Math.round(row().getProgress()));
		serve(doc, () -> downloaded("doc.bin").exists());
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(downloaded("doc.bin").toPath()));
		assertEquals(0, main.chatUploadAdapter.getCount());
		assertEquals(main.getString(R.string.the_files_have_been_downloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerWantsStorageAndFilesOfWholeChunksArriveWhole() throws Exception {
		chatWithBob();
		offer(file("a.bin", 10));
		// Without the storage permission an offer makes the app ask for it with request code 831
		// and keep neither an upload row nor a pending download.
		waitFor("the storage request", () -> shadowOf(main).getLastRequestedPermission().requestCode == 831);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(0, main.chatUploadAdapter.getCount());
		assertTrue(main.chat_download_files.isEmpty());
		grant();
		// Sizes of exactly two chunks and of zero check transfers that end on a chunk boundary.
		for (int size : new int[]{2 * Configure.CHUNK_SIZE, 0}) {
			File f = file("w" + size + ".bin", size);
			offer(f);
			serve(f, () -> downloaded(f.getName()).exists());
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(downloaded(f.getName()).toPath()));
			assertEquals(main.getString(R.string.the_files_have_been_downloaded), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sentFileOfWholeChunksEndsWithAChunkWithoutData() throws Exception {
		chatWithBob();
		// A file of whole chunks must still end with a data-less chunk, after which the upload
		// list is empty.
		File doc = file("whole.bin", 2 * Configure.CHUNK_SIZE);
		pick(doc);
		assertArrayEquals(Files.readAllBytes(doc.toPath()), fetch(offered("whole.bin"), chunk -> { }));
		assertTrue(main.chat_upload_files.isEmpty());
	}

	@Test
	public void receivedFileReplacesALeftoverOfAnInterruptedTransfer() throws Exception {
		chatWithBob();
		grant();
		// A leftover doc.bin in the storage root must not spoil the new download of the same name.
		Files.write(new File(CommonUtilities.pathExternalStorage(), "doc.bin").toPath(), new byte[1000]);
		File doc = file("doc.bin", 123456);
		offer(doc);
		serve(doc, () -> downloaded("doc.bin").exists());
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(downloaded("doc.bin").toPath()));
	}

	@Test
	public void myFilesListsOpensAndDeletes() throws Exception {
		loginApp("annie", "Ann");
		main = startMain();
		FilesActivity files = openMyFiles();
		assertEquals(View.VISIBLE, files.findViewById(R.id.txtListingInfo).getVisibility());
		assertEquals(main.getString(R.string.no_files_found), ((TextView) files.findViewById(R.id.txtListingInfo)).getText().toString());

		File pic = downloaded("pic.png"), notes = downloaded("notes.txt");
		// Creates the download folder, which may not exist yet.
		pic.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(notes.toPath(), new byte[2048]);
		files = openMyFiles();
		assertEquals(View.INVISIBLE, files.findViewById(R.id.txtListingInfo).getVisibility());
		ListView list = files.findViewById(R.id.listListing);
		assertEquals(2, list.getCount());
		// Listing order is not fixed, so n is the row of notes.txt and 1 - n that of the picture.
		int n = text(list, 0, R.id.row_filename).startsWith("notes.txt") ? 0 : 1;
		// 2048 bytes show as 2.00 KB.
		assertEquals("notes.txt (size: 2.00 KB )", text(list, n, R.id.row_filename));
		assertEquals("text/plain", text(list, n, R.id.row_filetype));
		assertEquals("image/png", text(list, 1 - n, R.id.row_filetype));

		// An image opens in ViewImageActivity with its path as extra; another file goes through a
		// chooser wrapping ACTION_VIEW with the file Uri and MIME type.
		list.performItemClick(null, 1 - n, 0);
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(pic.getAbsolutePath(), view.getStringExtra("path"));
		ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class, view).setup().get();
		assertFalse(image.isFinishing());
		list.performItemClick(null, n, 0);
		Intent open = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(notes), open.getData());
		assertEquals("text/plain", open.getType());

		// Deleting asks for confirmation; after the main looper idles the file is gone and only
		// the picture's row is left.
		list.getAdapter().getView(n, null, list).findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notes.exists());
		assertEquals(1, list.getCount());
		assertTrue(text(list, 0, R.id.row_filename).startsWith("pic.png"));
	}

	/** The intent a tap on a chat-list row hands to MainActivity. */
	static Intent chat(String id, String group) {
		return new Intent().putExtra("chat_id", id).putExtra("chat_name", id).putExtra("chat_avatar", "").putExtra("is_group", group);
	}

	FilesActivity openMyFiles() throws Exception {
		// Opens the side menu, finds the view labelled My files and clicks its parent view.
		main.findViewById(R.id.header_left).performClick();
		ArrayList<View> item = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(item, main.getString(R.string.my_files), View.FIND_VIEWS_WITH_TEXT);
		((View) item.get(0).getParent()).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FilesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
	}

	static String text(ListView list, int row, int id) {
		// getView with a null convertView builds a new row view, so the ListView needs no layout
		// pass.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
