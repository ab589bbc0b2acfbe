/*
 * Launches the app through Host and treats the activity that settle returns as the one in front.
 * It reports that activity twice: as text on stdout and as a PNG drawn from its decor view.
 * ImagesActivity gets a dump shaped to its screen (the radio groups and every list row), while any
 * other activity is dumped by walking its whole view tree.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydafen.birdsongsringtones.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (see README): launches SplashScreenActivity as the launcher does, with the
 * action of -Daction= if given, lets the splash delay pass, prints what is on screen and saves a
 * picture of the window to target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty or absent -Daction keeps ACTION_MAIN; -Daction=FARM, for example, sends an
        // intent whose only action is FARM.
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) intent.setAction(action);
        host.launch(intent);
        // StartFlowTest finds the splash still in front at 599 ms and the next screen at 600 ms,
        // so 700 ms leaves a margin past the delay.
        Activity front = host.settle(Duration.ofMillis(700));
        System.out.println("Activity in front: " + front.getClass().getSimpleName());
        View root = front.getWindow().getDecorView();
        if (front instanceof ImagesActivity) {
            RadioGroup groups = front.findViewById(R.id.radioButtonsGroup);
            StringBuilder line = new StringBuilder("Groups:");
            for (int i = 0; i < groups.getChildCount(); i++) {
                RadioButton button = (RadioButton) groups.getChildAt(i);
                // Hidden buttons are left out and the checked one is bracketed, so three visible
                // buttons with the second checked print as Groups: A [B] C.
                if (button.getVisibility() == View.VISIBLE)
                    line.append(button.isChecked() ? " [" + button.getText() + "]" : " " + button.getText());
            }
            System.out.println(line);
            ListView list = front.findViewById(R.id.gallery_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build each row anew, so rows that would lie
                // off screen are printed too; every row must hold a gallery_text TextView.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.gallery_text)).getText());
            }
        } else {
            printTexts(root);
        }
        // Measured and laid out at the window's own size right before drawing; a zero width or
        // height would make createBitmap throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dpng changes the path; its folder must already exist, since FileOutputStream creates no
        // folders.
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + png);
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree; buttons print too, as they are
        // TextViews.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
