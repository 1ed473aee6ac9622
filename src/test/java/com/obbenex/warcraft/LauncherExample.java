/*
 * Runs the launcher once against files from stubs/update and prints each label whenever its text
 * changes, then the started activity and the request paths; it asserts nothing.
 */
package com.obbenex.warcraft;

import static org.robolectric.Shadows.shadowOf;

import com.apt.wow.MainLooper;
import com.apt.wow.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the launcher against stubs/update/ served by the stand-in server and prints its screen as
 * it changes: mvn test -Dtest=LauncherExample
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(new File("stubs/update"), 0);
        AndroidClass.m_strVersionURL = server.url() + "version.txt";
        AndroidClass.m_strPostURL = server.url() + "report";
        mssjProxyActivity activity = Robolectric.buildActivity(mssjProxyActivity.class).setup().get();
        // All null at first, so the first pass prints all four labels.
        String[] last = new String[4];
        MainLooper.runUntil(() -> {
            String[] now = { activity.m_TextState.getText().toString(), activity.m_TextVersion.getText().toString(),
                    activity.m_TextRight1.getText().toString(), activity.m_TextRight2.getText().toString() };
            for (int i = 0; i < now.length; i++) {
                if (!now[i].equals(last[i])) {
                    // Multi-line label text is joined with | to keep each change on one line.
                    System.out.println(new String[] { "state", "version", "file", "total" }[i] + ": " + now[i].replace("\n", " | "));
                    last[i] = now[i];
                }
            }
            // Finishing marks the end of the run; the next line then expects a started activity.
            return activity.isFinishing();
        });
        // Throws if the launcher finished without starting an activity.
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        System.out.println("requests: " + server.paths);
        server.stop();
    }
}
