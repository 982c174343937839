/*
 * Robolectric test that launches the app on a 960 x 540 landscape screen against the local
 * provider server and waits for the first screen. It then prints any dialog's texts, the shutter
 * message, the categories and the channel names, and saves PNGs of the dialog and the window.
 * AppTestBase supplies the server and the launch, and the helpers here walk the view tree and draw
 * views to bitmaps.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorranix.ngplayer.AppTestBase;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.ui.activity.MainActivity;
import com.lorranix.ngplayer.ui.adapter.ModelListAdapter;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (mvn test -Dtest=StartApp): the app on a 960 x 540 screen against the
 * provider's stand-in, as Android starts it. Prints what the first screen shows and saves PNGs of
 * the window and of any dialog in the build directory.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        MainActivity activity = launch();
        // The first screen is either a playing channel or a shown dialog without a progress bar,
        // so a loading dialog does not count.
        waitUntil("the first screen", () -> playing() != null
                || dialog() != null && dialog().isShowing() && dialog().getProgressBar() == null);
        // Lets posted work finish so the views read below are settled.
        shadowOf(Looper.getMainLooper()).idle();
        // The build.dir property picks the output folder, which defaults to target.
        File out = new File(System.getProperty("build.dir", "target"));

        MaterialDialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), new File(out, "start-dialog.png"));
        }
        System.out.println("Shutter: " + ((TextView) activity.findViewById(R.id.choose_channel_message)).getText());
        CharSequence[] categories = ((HorizontalPicker) activity.findViewById(R.id.picker)).getValues();
        // A null value list prints as [].
        System.out.println("Categories: " + (categories == null ? "[]" : Arrays.toString(categories)));
        RecyclerView list = activity.findViewById(R.id.channel_layout_channels_list);
        System.out.print("Channels:");
        for (Object channel : ((ModelListAdapter<?, ?>) list.getAdapter()).getItems()) {
            System.out.print(" " + ((Channel) channel).getName() + ";");
        }
        System.out.println();
        save(activity.getWindow().getDecorView(), new File(out, "start-window.png"));
    }

    private static void printTexts(View view) {
        // Only shown text views that have text are printed. Children of hidden groups are still
        // visited, but they are not shown, so they print nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws IOException {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + file);
    }
}
