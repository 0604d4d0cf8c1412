/*
 * Runs the app under Robolectric instead of testing it. launch copies stubs/course/course.json
 * into the server folder, starts DownloadActivity and waits until the course layout has children;
 * start then prints the visible view tree as indented text. DownloadActivityTest reuses launch.
 */
package com.tellenix.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellenix.AppFixture;
import com.tellenix.baoxiandaili.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not a test; README: mvn test -Dtest=AppStart):
 * serves stubs/course through the video server stand-in, launches the app and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppFixture {

    /** Launches the app against the course in stubs/course and waits for the course to show. */
    static DownloadActivity launch(Path folder) throws Exception {
        // Files.copy throws if course.json is already there, so launch works once per fixture
        // folder.
        Files.copy(Paths.get("stubs/course/course.json"), folder.resolve("course.json"));
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        await(() -> ((ViewGroup) activity.findViewById(R.id.ll_course)).getChildCount() > 0);
        return activity;
    }

    @Test
    public void start() throws Exception {
        print(launch(folder).getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resources, get an entry name; others
        // print none.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither name nor text prints no line, but its children are still visited two
        // spaces deeper.
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
