/*
 * Checks PodcastListAdapter on its own. With no playlist it has no rows. After a playlist and a
 * cache are set, it shows one row per item, marks the current row with the player state and shows
 * cache status per row. Clicks and long clicks go to the two callbacks with the row position.
 */
package net.rendavo.SaidAlKamali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastListAdapterTest
{
	@Test
	public void rowsFollowPlaylistCacheAndPlayer()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		PodcastListAdapter adapter = new PodcastListAdapter(activity,
			position -> events.add("click " + position),
			(menu, position) -> events.add("menu " + position),
			null, null, R.layout.podcast_list_row_podcast31110);
		assertEquals(0, adapter.getItemCount());
		// Out-of-range positions give null rather than throwing, both before a playlist is set and
		// past the end.
		assertNull(adapter.getItem(0));

		Playlist playlist = new Playlist();
		for (String name : new String[] {"a", "b", "c"})
			playlist.items.add(new AudioItem("http://127.0.0.1/" + name, name.toUpperCase(), "", "", 0, "", "", "", Playlist.TrackType.REMOTE));
		// Row 1 is current and paused, so it is the only row that should show a state icon.
		playlist.setCurrentIndex(1);
		playlist.state = AudioService.PlayerState.Paused;
		adapter.setPlaylist(playlist);
		// A fixed cache: only keys ending in b are downloaded, and progress is -1 for every key.
		adapter.setCache(new AudioCache() {
			@Override
			public int getProgress(String key)
			{
				return -1;
			}

			@Override
			public CacheItem.CacheStatus getStatus(String key)
			{
				return key.endsWith("b") ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
			}
		});
		assertEquals(3, adapter.getItemCount());
		assertSame(playlist.getItem(2), adapter.getItem(2));
		assertNull(adapter.getItem(3));

		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// Idling the main looper lets the layout pass run, so view holders exist for rows 1 and 2.
		shadowOf(Looper.getMainLooper()).idle();

		View current = recycler.findViewHolderForAdapterPosition(1).itemView;
		View other = recycler.findViewHolderForAdapterPosition(2).itemView;
		assertEquals("B", ((TextView) current.findViewById(R.id.episode_title)).getText().toString());
		assertEquals(activity.getString(R.string.status_downloaded),
			((TextView) current.findViewById(R.id.episode_status)).getText().toString());
		assertEquals("", ((TextView) other.findViewById(R.id.episode_status)).getText().toString());
		// The paused current row shows the ic_pause drawable, while the other row hides its state
		// view.
		assertEquals(R.drawable.ic_pause,
			shadowOf(((ImageView) current.findViewById(R.id.episode_state)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, other.findViewById(R.id.episode_state).getVisibility());

		other.performClick();
		other.performLongClick();
		assertEquals(Arrays.asList("click 2", "menu 2"), events);
	}
}
