package net.rendavo.SaidAlKamali;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the list screen of the podcast named by -Dpodcast (31107 to 31111) as its
 * launcher entry would, serves the sample feed at localhost:8931, lets the services and tasks run,
 * prints what the screen shows and writes a PNG of it to target/PodcastNNNNN.png. Left out of the
 * test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		String name = "Podcast" + System.getProperty("podcast", "31108");
		try (AppHarness harness = new AppHarness(8931))
		{
			Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(Activity.class)).setup().get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			harness.pump(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			harness.pump(500, () -> false);
			System.out.println("Screen: " + screen.getTitle());
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
				System.out.println("  row " + (i + 1) + ": " + ((AudioItem) ((PodcastListAdapter) list.getAdapter()).getItem(i)).title);
			TextView status = (TextView) screen.findViewById(R.id.track_title);
			System.out.println("Status: " + (status != null ? status.getText() : ""));
			View root = screen.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
			{
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/" + name + ".png");
		}
	}
}
