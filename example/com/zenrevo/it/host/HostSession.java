/*
 * The example's Cordova session under Robolectric: starts the plug-ins as Cordova does, then runs
 * one command a line from standard input (see HostRun) and prints what comes back.
 */
package com.zenrevo.it.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs as one Robolectric test with NetworkShadow installed. It builds a CordovaHost from the
 * options that HostRun passed in a system property, starts the plug-ins, and then treats each line
 * of standard input as a command. Lifecycle, dialog, activity-result and wait commands drive the
 * host directly; any other line goes to call as plug-in, action and JSON arguments. A failing line
 * is printed and the next one runs. The host is closed at end of input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class HostSession {

    @Test
    public void run() throws Exception {
        String args = System.getProperty(HostRun.ARGS_PROPERTY, "");
        // An empty property means no options; otherwise the options are split on the separator
        // HostRun joined them with.
        CordovaHost host = new CordovaHost(CordovaHost.Device.parse(args.isEmpty() ? new String[0] : args.split(HostRun.ARGS_SEPARATOR)), System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                // At most three words, so JSON arguments may contain spaces: "P a [1, 2]" gives P,
                // a and "[1, 2]".
                run(host, line.split("\\s+", 3));
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
        }
        host.close();
    }

    private static void run(CordovaHost host, String[] words) throws Exception {
        switch (words[0]) {
            case "resume": host.resume(); host.settle(); break;
            case "stop": host.stop(); host.settle(); break;
            case "dialog":
                System.out.println(CordovaHost.showingDialog() == null ? "[host] no dialog is showing" : "[dialog] " + CordovaHost.describe(CordovaHost.showingDialog()));
                break;
            // "click item 3" joins the words back into "item 3".
            case "click": host.click(words.length > 2 ? words[1] + " " + words[2] : words[1]); break;
            // Any word other than ok reports RESULT_CANCELED.
            case "activityResult": host.activityResult(Integer.parseInt(words[1]), words[2].equals("ok")); break;
            // Seconds may be fractional: "wait 1.5" waits 1500 ms.
            case "wait": host.waitFor((long) (Double.parseDouble(words[1]) * 1000)); break;
            default:
                // Arguments default to an empty array; null means the action returned true and
                // sent no result before the host settled.
                if (host.call(words[0], words[1], words.length > 2 ? words[2] : "[]") == null)
                    System.out.println(words[0] + " " + words[1] + " returned true, nothing sent");
        }
    }
}
