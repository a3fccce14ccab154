import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.i.a.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the installer's launcher activity, prints what its screen shows and saves it as
 * target/installer.png. Run: mvn -q test -Pexamples -Dtest=InstallerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallerStart {

    @Test
    public void start() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            System.out.println(((TextView) screen.getChildAt(i)).getText());
        }
        Screenshot.save(new File("target/installer.png"), activity.getWindow().getDecorView());
    }
}
