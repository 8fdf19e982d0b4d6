// Stand-in for the phone's launcher: starts the app (AtvIntro) in its host against the server set by -Dkscpt.server.
package stubhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.calledor.kscpt.atv.AtvIntro;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Run: mvn -q test -Dtest=AppStart -Dkscpt.server=http://127.0.0.1:8080 ; prints the screen and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch(AtvIntro.class);
		host.settle(3000, 60000);
		View decor = host.current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREEN " + host.describe());
		System.out.println("PICTURE " + png.getAbsolutePath());
	}
}
