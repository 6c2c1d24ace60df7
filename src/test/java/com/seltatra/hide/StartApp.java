/*
 * Registers the guest package on Robolectric's package manager, builds MainActivity, clicks the
 * first grid item, chooses the first entry of the dialog that click opens, and prints the grid
 * rows before and after. The main looper is pumped both at a fixed rate while the install runs and
 * at once before each print, so queued adapter updates show up in the printed rows.
 */
package com.seltatra.hide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.hider.master.lite.R;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.testing.GuestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The app's start (README), on Robolectric as the host: puts the stand-in device app on the
 * device, starts MainActivity, hides the device app through the add item and prints the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private RecyclerView grid;

    @Test
    public void start() throws Exception {
        // Runs before the activity is built so the package is already on the device when
        // MainActivity is created.
        GuestApp.installOnDevice();
        // setup() drives create, start and resume, so the view tree and the grid exist; the grid
        // is kept in a field for print.
        grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.app_list);
        print("The grid at start:");
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getLatestAlertDialog is null unless the click above showed a dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Each of the 100 rounds gives background threads 20 ms of real time and the main looper
        // 100 ms of shadow time, about 2 s and 10 s in total.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        print("The grid after adding the device app:");
    }

    private void print(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 480 by 800 pixel layout makes the RecyclerView bind its view holders;
        // findViewHolderForAdapterPosition returns null for any position not laid out, so every
        // item must fit in that area.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        System.out.println(title);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView label = item.findViewById(R.id.isHiden);
            // Prints the name alone, or the name followed by the isHiden label in brackets when
            // that label is visible.
            System.out.println("  " + ((TextView) item.findViewById(R.id.item_app_name)).getText()
                    + (label.getVisibility() == View.VISIBLE ? " [" + label.getText() + "]" : ""));
        }
    }
}
