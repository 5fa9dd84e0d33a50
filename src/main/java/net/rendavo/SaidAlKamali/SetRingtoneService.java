package net.rendavo.SaidAlKamali;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager). The episode is copied to the shared Ringtones, Notifications or Alarms folder,
 * entered in MediaStore with the matching flag and made the default sound of that kind. The result
 * is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("net.rendavo.SaidAlKamali.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);
		String result = "net.rendavo.SaidAlKamali.SetRingtoneService.RINGTONE_SET";
		try
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, type, register(item, copy(item, folder, type), type));
		}
		catch (IOException e)
		{
			result = "net.rendavo.SaidAlKamali.SetRingtoneService.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The episode: the asset in folder, the local file, the downloaded copy, else the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		if (item.isLocal())
			return new FileInputStream(Uri.parse(item.uri).getPath());
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		if (cache != null && cache.isSaved(item.uri))
			return new FileInputStream(cache.getFilePath(item.uri));
		return new URL(item.uri).openStream();
	}

	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File directory = Environment.getExternalStoragePublicDirectory(kind);
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
		}
		return file;
	}

	/** Enters file in MediaStore as a sound of this type; a file entered before keeps its entry. */
	private Uri register(AudioItem item, File file, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try (Cursor cursor = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID },
			MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null))
		{
			if (cursor != null && cursor.moveToFirst())
				return ContentUris.withAppendedId(table, cursor.getLong(0));
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null)
			throw new IOException("MediaStore did not take " + path);
		return uri;
	}
}
