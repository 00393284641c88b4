/*
 * The start: runs both plug-ins as Cordova would, on the commands read from standard input.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.zenrevo.it.host.HostRun \
 *       -Dexec.args="--wifi ABB-90-70-65-40-2d-61=PK1 --connected ABB-90-70-65-40-2d-61" < example/commands.txt
 * Options: --wifi SSID=productKey,... --connected SSID --location-off --deny --rooted
 *          --remote-config FILE --mock
 */
package com.zenrevo.it.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class HostRun {

    static final String ARGS_PROPERTY = "host.args";
    static final String ARGS_SEPARATOR = "\u001f";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(ARGS_PROPERTY, String.join(ARGS_SEPARATOR, args));
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures())
            System.out.println("[host] " + failure.getTrace());
        // Robolectric leaves a non-daemon thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
