package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.context.File;
import ch.soltelin.sense.android.core.service.context.FileInputStream;
import ch.soltelin.sense.android.core.service.context.FileOutputStream;
import ch.soltelin.sense.android.core.service.context.FileReader;
import ch.soltelin.sense.android.core.service.context.FileWriter;
import ch.soltelin.sense.android.core.service.context.SQLiteOpenHelper;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.transport.tools.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The encrypted storage of a session's SenseContext, from Sense.bind against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	static final String TEXT = "confidential text";

	private SenseApp app;

	@After
	public void tearDown() {
		// JUnit makes a new instance for each test, so app is still null here when the SenseApp
		// constructor threw, and there is then nothing to close.
		if (app != null) {
			app.close();
		}
	}

	/** The session context with local storage (and offline access) enabled */
	static SessionContext storageContext() {
		SessionContext context = SenseApp.context();
		context.setLocalStorageEnabled(true);
		context.setOfflineAccessEnabled(true);
		context.setOfflineAccessValidity(300);
		return context;
	}

	/** The user's stored files as they lie on disk */
	static java.io.File storedFiles() {
		return new java.io.File(RuntimeEnvironment.getApplication().getDir("sense-example", Context.MODE_PRIVATE), "alice/files");
	}

	static void write(SenseContext context, String name, String text) throws IOException {
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(SenseContext context, String name) throws IOException {
		try (InputStream in = context.openFileInput(name)) {
			return new String(StreamUtils.readFully(in), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void filesDatabasesAndTempFilesAcrossSessions() throws Exception {
		app = new SenseApp(storageContext());
		app.bind(app.config());
		app.enrol("alice", "enterprise", "enrol");
		SenseContext context = app.services.getSenseContext();
		write(context, "note.txt", TEXT);
		assertEquals(TEXT, read(context, "note.txt"));
		// listFiles gives null when the directory is absent, so a wrong path fails here with a
		// NullPointerException rather than passing with nothing to scan.
		for (java.io.File stored : storedFiles().listFiles()) {
			// ISO_8859_1 maps each byte to exactly one char, so any plaintext copy of the word in
			// a stored file would show up in this string.
			assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("confidential"));
		}

		// These File, FileWriter and FileReader classes take the SenseContext, so paths and
		// contents go through the session's storage and not through the plain java.io classes.
		File docs = new File(context.getFilesDir(), "docs", context);
		assertTrue(docs.mkdir());
		assertTrue(new File(docs, "a/b", context).mkdirs());
		File letter = new File(docs, "letter.txt", context);
		try (FileWriter writer = new FileWriter(letter)) {
			writer.write(TEXT);
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(letter))) {
			assertEquals(TEXT, reader.readLine());
		}
		File renamed = new File(context.getFilesDir(), "letter.txt", context);
		assertTrue(letter.renameTo(renamed));
		assertFalse(letter.exists());
		assertTrue(renamed.isFile());
		assertEquals(TEXT, read(context, "letter.txt"));
		String[] names = context.fileList();
		Arrays.sort(names);
		assertEquals(Arrays.asList("docs", "letter.txt", "note.txt"), Arrays.asList(names));
		assertEquals(Arrays.asList("a"), Arrays.asList(docs.list()));
		assertTrue(new File(docs, "a", context).listFiles()[0].isDirectory());
		// docs still holds a/b, so deleting it must fail, as java.io.File.delete does for a
		// directory that is not empty.
		assertFalse(docs.delete());
		File papers = new File(context.getFilesDir(), "papers", context);
		assertTrue(docs.renameTo(papers));
		assertFalse(docs.exists());
		assertTrue(new File(papers, "a/b", context).isDirectory());
		assertTrue(context.deleteFile("letter.txt"));
		assertFalse(renamed.exists());

		java.io.File temp = context.createTempFile("tmp", null);
		try (OutputStream out = new FileOutputStream(temp, context)) {
			out.write(TEXT.getBytes(StandardCharsets.UTF_8));
		}
		// The bytes on disk differ from the plaintext, yet the length stays the same: TEXT is 17
		// ASCII chars, which is 17 UTF-8 bytes, and temp.length() is asserted to be 17.
		assertFalse(Arrays.equals(TEXT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(temp.toPath())));
		assertEquals(TEXT.length(), temp.length());
		try (InputStream in = new FileInputStream(temp, context)) {
			assertEquals(TEXT, new String(StreamUtils.readFully(in), StandardCharsets.UTF_8));
		}

		// An array, because the lambda may only capture an effectively final variable and still
		// has to count each cursor the factory makes.
		int[] cursors = { 0 };
		SQLiteDatabase.CursorFactory factory = (database, driver, table, query) -> {
			cursors[0]++;
			return new SQLiteCursor(driver, table, query);
		};
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "notes.db", factory, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE notes (text TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("text", TEXT);
		db.insert("notes", null, values);
		db.rawQuery("SELECT text FROM notes", null).close();
		// Only rawQuery made a cursor through the factory; the insert made none.
		assertEquals(1, cursors[0]);
		db.close();
		// Reopening the helper's file without a factory shows that the row can be read back under
		// the session's key.
		db = context.openOrCreateEncryptedDatabase("notes.db", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT text FROM notes WHERE text = ?", new String[] { TEXT });
		assertEquals(1, cursor.getCount());
		cursor.close();
		db.close();
		assertEquals(Arrays.asList("notes.db"), Arrays.asList(context.databaseList()));

		app.service.closeSession();
		// The reopened session gets a new SenseContext, so the read below proves that note.txt was
		// kept across sessions.
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		assertEquals(TEXT, read(app.services.getSenseContext(), "note.txt"));
	}

	@Test
	public void directoriesAndPathsOutsideAreRefused() throws Exception {
		app = new SenseApp(storageContext());
		app.bind(app.config());
		app.enrol("alice", "enterprise", "enrol");
		SenseContext context = app.services.getSenseContext();
		assertTrue(new File(context.getFilesDir(), "dir", context).mkdir());
		try {
			// A name that points at a directory is refused with FileNotFoundException, as
			// FileOutputStream refuses one.
			context.openFileOutput("dir", Context.MODE_PRIVATE);
			fail("a directory was opened for writing");
		} catch (FileNotFoundException expected) {
		}
		try {
			context.openFileInput("missing");
			fail("a missing file was opened");
		} catch (FileNotFoundException expected) {
		}
		// "../files2" shares the prefix "files" with the files directory, so it checks that a
		// sibling directory is refused as well as a plain parent.
		for (String outside : new String[] { "../escape", "../files2" }) {
			try {
				context.openFileOutput(outside, Context.MODE_PRIVATE);
				fail(outside + " was opened");
			} catch (SecurityException expected) {
			}
		}
		// A missing directory lists as null, as java.io.File does.
		assertNull(new File(context.getFilesDir(), "missing", context).list());
		assertFalse(new File(context.getFilesDir(), "missing", context).isFile());

		write(context, "note.txt", TEXT);
		try {
			// The second argument asks to append, which this stream refuses with
			// UnsupportedOperationException.
			new FileOutputStream(new File(context.getFilesDir(), "note.txt", context), true);
			fail("opened for appending");
		} catch (UnsupportedOperationException expected) {
		}
		InputStream in = context.openFileInput("note.txt");
		assertEquals(TEXT, new String(StreamUtils.readFully(in), StandardCharsets.UTF_8));
		in.close();
		// The cast shows that openFileInput hands back a java.io.FileInputStream, whose descriptor
		// is no longer valid once the stream is closed.
		assertFalse(((java.io.FileInputStream) in).getFD().valid());
	}
}
