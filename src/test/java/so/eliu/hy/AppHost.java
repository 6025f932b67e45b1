/*
 * Runs as a standalone program, not under a test runner. main runs the single start test through
 * JUnitCore, prints each failure's trace to stderr and exits with 0 on success or 1 otherwise.
 * start resolves the package's launch intent, sets up that activity and drains the main looper. It
 * then walks the decor view printing the visible texts and draws it into a PNG before taking the
 * activity down. The config fixes SDK 35 and native graphics, so drawing yields real pixels.
 */
package so.eliu.hy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (not a test): starts the stand-in platform, lets Robolectric start the
 * app as Android does (MyApplication, then the manifest's launcher activity), prints the texts the
 * first screen shows, writes target/start-screen.png and stops both.
 */
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends JobTestBase {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		// Runs work posted during setup so the printed texts and the picture show the settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = controller.get().getWindow().getDecorView();
		System.out.println(launcher.getName() + " shows:");
		print(screen);
		// Sized from the decor view's laid-out width and height, which setup produced.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
		// Pauses, stops and destroys the activity in lifecycle order before main exits.
		controller.pause().stop().destroy();
	}

	private static void print(View v) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Text takes precedence over a hint. An empty EditText prints its hint if it has one,
			// and any other empty text view prints nothing.
			if (t.getText().length() > 0)
				System.out.println("  " + v.getClass().getSimpleName() + ": " + t.getText());
			else if (v instanceof EditText && t.getHint() != null)
				System.out.println("  " + v.getClass().getSimpleName() + " (hint): " + t.getHint());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
