/*
 * Part of the stand-in in stubs/: a JUnit rule that starts the stand-in server, points the app at
 * it and saves the session that login would have saved (stubs/data/session.properties), for the
 * start and the tests; it stops the server afterwards.
 */
package com.fenvora.finnsys.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvora.finnsys.common.SessionUtil;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

public class StubSession extends ExternalResource {

    private final int port;
    private StubServer server;

    // Port 0 takes a free one.
    public StubSession(int port) {
        this.port = port;
    }

    public StubServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(port);
        System.setProperty("finnsys.services.url", server.rootUrl() + "/services/");
        Properties session = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/session.properties"))) {
            session.load(reader);
        }
        for (String key : session.stringPropertyNames()) {
            SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), key,
                    session.getProperty(key).replace("{port}", String.valueOf(server.port())));
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    // Runs the main looper until the condition holds or ten seconds pass: the server's answers
    // come back on other threads and are handed to the main looper.
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
