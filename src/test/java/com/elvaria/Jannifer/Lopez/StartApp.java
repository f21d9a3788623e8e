/*
 * Runs as a JUnit test under Robolectric. It builds an AppHost and asks the package manager for
 * each launcher activity of the app's own package. Each activity is set up, host.run() is called,
 * and the decor view is drawn into a bitmap and saved as a PNG named after the class.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app under Robolectric, its host. It starts the content
 * server stand-in, launches each screen the manifest names as a launcher and writes a picture of
 * it to target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		File folder = new File("target/screens");
		folder.mkdirs();
		// The query is limited to the app's package so that launcher activities of other packages
		// are left out; each launch copies this intent and adds the activity class to it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		try
		{
			for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0))
			{
				Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClass(host.app, screen)).setup().get();
				host.run();
				View view = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				try (OutputStream out = new FileOutputStream(new File(folder, screen.getSimpleName() + ".png")))
				{
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Wrote target/screens/" + screen.getSimpleName() + ".png");
			}
		}
		finally
		{
			// Stopping the host in finally shuts it down even when a screen fails to load or draw.
			host.stop();
		}
	}
}
