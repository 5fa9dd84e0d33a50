/*
 * Checks that the ringtone service copies a sound into the public ringtones, notifications or
 * alarms folder, records a MediaStore insert flagged for that kind, makes it the default for that
 * kind, and broadcasts the outcome. The service is run three times with success: from a local
 * file, from a local HTTP server and from the audio cache. It then runs once more against the
 * stopped server and should report an error. A local broadcast receiver appends each action suffix
 * to a list in arrival order, and the final assertions check that list along with the copies, the
 * inserts and the defaults.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * The intent extras and the broadcast actions share this prefix, and the receiver strips it,
	 * so the list holds only "RINGTONE_SET" or "ERROR".
	 */
	private static final String PREFIX = "net.rendavo.SaidAlKamali.SetRingtoneService.";

	/**
	 * Filled by the receiver in the order the set calls finish, so that order fixes the expected
	 * list.
	 */
	private final List<String> actions = new ArrayList<>();

	/**
	 * Calls onHandleIntent directly on the test thread, then idles the main looper so broadcasts
	 * posted there reach the receiver before the next call.
	 */
	private void set(AudioItem item, int type)
	{
		Intent intent = new Intent().putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "")
			.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the address and track type vary between items; the title is fixed and the other fields
	 * are null or zero.
	 */
	private static AudioItem item(String uri, Playlist.TrackType type)
	{
		return new AudioItem(uri, "Episode", null, null, 0, null, null, null, type);
	}

	@Test
	public void setsEachKindOfSoundAndReportsIt() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// One temp directory serves as both external and public storage, so the copies land under
		// it and can be read back later.
		java.nio.file.Path storage = Files.createTempDirectory("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		// Robolectric's media provider follows Android 10's rules, which refuse a file path; this
		// app targets API 28, where MediaStore takes it. Inserts are recorded instead.
		ShadowContentResolver.registerProviderInternal("media", null);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent)
			{
				actions.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
		byte[] sound = { 1, 2, 3 };
		File local = File.createTempFile("local", ".mp3");
		Files.write(local.toPath(), sound);
		// Port 0 lets the system choose a free port, which is read back when the remote address is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, sound.length);
			exchange.getResponseBody().write(sound);
			exchange.close();
		});
		server.start();
		String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
		try
		{
			set(item(local.getPath(), Playlist.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);
			set(item(remote, Playlist.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
			// A downloaded episode is copied from the cache; nothing serves its address.
			String cached = "http://127.0.0.1:1/cached.mp3";
			// Maps the unserved address to the local file and marks it available, so the copy can
			// only come from that file.
			AudioCacheMap cache = new AudioCacheMap(1, null);
			cache.setFileName(cached, local.getPath());
			cache.setAvailable(cached, true);
			AudioCacheService.registerCache("audio_cache.dat", cache);
			set(item(cached, Playlist.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
		}
		finally
		{
			// Stopping the server and unregistering the cache leave the last call with no source,
			// so it must fail.
			server.stop(0);
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
		set(item(remote, Playlist.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);

		// The error comes from the final call, and it adds no insert, which is why three inserts
		// are expected.
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR]", actions.toString());
		// These three arrays are indexed by call order: 0 is the local ringtone, 1 the remote
		// notification and 2 the cached alarm.
		String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
		assertEquals(3, inserts.size());
		for (int i = 0; i < 3; i++)
		{
			// A local file keeps its temp name, while a URL item is saved under the last segment
			// of its path.
			File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]),
				new String[] { local.getName(), "remote.mp3", "cached.mp3" }[i]);
			assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
			assertEquals(copy.getAbsolutePath(), inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < 3; j++)
				assertEquals(i == j, inserts.get(i).getContentValues().getAsBoolean(flags[j]));
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		}
	}
}
