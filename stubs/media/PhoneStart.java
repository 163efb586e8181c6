// Stand-in for the phone that starts the app: under Robolectric it registers the media provider
// stand-in, adds every audio file of the folder -Drecordings names, starts RecorderListActivity,
// prints each list row (time, date, length) and saves the screen as target/screen.png.
package media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.aldavia.soundrecorder.R;
import net.aldavia.soundrecorder.RecorderListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PhoneStart {
    @Test
    public void start() throws Exception {
        MediaProvider.register();
        File[] files = new File(System.getProperty("recordings", ".")).listFiles();
        if (files != null) {
            for (File file : files) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (file.isFile() && type != null && type.startsWith("audio/")) {
                    MediaProvider.addRecording(file);
                }
            }
        }
        RecorderListActivity activity =
                Robolectric.buildActivity(RecorderListActivity.class).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("row " + i + ": " + text(row, R.id.time) + " | "
                    + text(row, R.id.date) + " | " + text(row, R.id.recorder_file_length));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/screen.png");
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
