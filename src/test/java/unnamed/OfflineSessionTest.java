package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.client.keychain.SenseKeychain;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;

import java.time.Duration;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Offline sessions and the storage key renewal at login, from Sense.bind against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSessionTest {

	private static final int OFFLINE = Sense.SessionService.FLAG_OFFLINE_MODE;

	private SenseApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/** Binds, enrols alice and stores a file in her storage, then closes the session */
	private void enrolAndStore(SessionContext context) throws Exception {
		app = new SenseApp(context);
		app.bind(app.config());
		app.enrol("alice", "enterprise", "enrol");
		StorageTest.write(app.services.getSenseContext(), "note.txt", StorageTest.TEXT);
		app.service.closeSession();
	}

	private Object offline(String password) throws Exception {
		return app.open("alice", password, OFFLINE);
	}

	@Test
	public void offlineSessionReadsWhatTheOnlineOneStored() throws Exception {
		enrolAndStore(StorageTest.storageContext());
		ShadowAlarmManager.setAutoSchedule(true);
		Object opened = offline("enterprise");
		assertTrue(String.valueOf(opened), opened instanceof Sense.SenseServices);
		assertTrue(app.service.isSessionOffline());
		assertTrue(app.services.isOffline());
		assertEquals(StorageTest.TEXT, StorageTest.read(app.services.getSenseContext(), "note.txt"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
		assertTrue(app.service.isSessionOffline());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(app.service.isSessionValid());
		assertFalse(app.service.isSessionOffline());
	}

	@Test
	public void wrongPasswordsLockAndRemoveTheOfflineData() throws Exception {
		enrolAndStore(StorageTest.storageContext());
		for (int i = 0; i < 3; i++) {
			assertTrue(offline("wrong") instanceof AuthenticationException);
		}
		// a wrong password handed straight to the keychain does not reset the count
		SenseKeychain keychain = new AndroidKeychain(app.serviceController.get());
		try {
			keychain.configureOfflineSession("alice", "wrong".toCharArray(), new ActiveSession(keychain));
			fail();
		} catch (AuthenticationException expected) {
		}
		assertTrue(offline("enterprise") instanceof AccountLockedException);
		assertTrue(offline("enterprise") instanceof AccessDeniedException);
		assertFalse(app.service.isSessionValid());
	}

	@Test
	public void changedPasswordOpensTheOfflineSession() throws Exception {
		enrolAndStore(StorageTest.storageContext());
		SenseKeychain keychain = new AndroidKeychain(app.serviceController.get());
		keychain.updateMasterKeyAndSharedKey("alice", "enterprise".toCharArray(), "changed".toCharArray(),
				keychain.getSharedKey("alice", "enterprise".toCharArray()));
		assertTrue(offline("changed") instanceof Sense.SenseServices);
		assertEquals(StorageTest.TEXT, StorageTest.read(app.services.getSenseContext(), "note.txt"));
	}

	@Test
	public void offlineRefusedWhenNotEnabledOrExpired() throws Exception {
		SessionContext context = StorageTest.storageContext();
		context.setOfflineAccessEnabled(false);
		enrolAndStore(context);
		assertTrue(offline("enterprise") instanceof AccessDeniedException);

		context = StorageTest.storageContext();
		context.setOfflineAccessValidity(0);
		app.server.setSessionContext(context);
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		app.service.closeSession();
		assertEquals("Offline mode disabled", ((AccessDeniedException) offline("enterprise")).getMessage());
		assertFalse(app.service.isSessionValid());
	}

	@Test
	public void storageClearedWhenLocalStorageIsDisabled() throws Exception {
		enrolAndStore(StorageTest.storageContext());
		assertTrue(StorageTest.storedFiles().exists());
		app.server.setSessionContext(SenseApp.context());
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		assertTrue(app.service.isSessionValid());
		assertFalse(StorageTest.storedFiles().getParentFile().exists());
	}

	@Test
	public void renewedStorageKeyRekeysAcksAndServesOffline() throws Exception {
		enrolAndStore(StorageTest.storageContext());
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		SQLiteDatabase db = app.services.getSenseContext().openOrCreateEncryptedDatabase("notes.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE notes (text TEXT)");
		db.close();
		app.service.closeSession();
		app.server.renewStorageKey("alice");
		byte[] renewed = app.server.getUser("alice").pendingStorageKey;
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		assertEquals(1, app.server.getUser("alice").storageKeyAcks);
		assertArrayEquals(renewed, app.serviceController.get().getSession().getStorageKey());
		db = app.services.getSenseContext().openOrCreateEncryptedDatabase("notes.db", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT count(*) FROM notes", null);
		assertTrue(cursor.moveToFirst());
		cursor.close();
		db.close();
		app.service.closeSession();
		assertTrue(offline("enterprise") instanceof Sense.SenseServices);
		assertArrayEquals(renewed, app.serviceController.get().getSession().getStorageKey());
		assertEquals(StorageTest.TEXT, StorageTest.read(app.services.getSenseContext(), "note.txt"));
	}
}
