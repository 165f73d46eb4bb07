package com.telrefen.burung.parkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the player screen as the launcher does, writes a
 * picture of it to target/screen.png and prints the listed tracks and the status line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		View root = host.activity.getWindow().getDecorView();
		// Before layout the decor view can be 0 x 0, which createBitmap rejects, so each side is
		// at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create the target directory; it must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + host.activity.getTitle() + " (picture in target/screen.png)");
		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out are listed, which may be fewer than the
		// adapter holds.
		for (int n = 0; n < list.getChildCount(); n++) {
			TextView title = (TextView) list.getChildAt(n).findViewById(R.id.track_row_title);
			System.out.println("Track " + (n + 1) + ": " + title.getText());
		}
		System.out.println("Status: " + ((TextView) host.activity.findViewById(R.id.track_title)).getText());
	}
}
