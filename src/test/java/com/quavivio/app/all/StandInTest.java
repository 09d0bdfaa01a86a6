package com.quavivio.app.all;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * Base of the tests that run the app against the backend stand-in: one stand-in per test class,
 * and each test starts from a reset app pointed at it.
 */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Holds the stand-in's answers on path, as a slow network would, until the returned latch is
     * counted down or the seconds have passed.
     */
    protected static CountDownLatch hold(String path, int seconds) {
        CountDownLatch held = new CountDownLatch(1);
        StandInServer.Handler answer = server.handlers.get(path);
        server.on(path, p -> {
            try {
                held.await(seconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return answer.handle(p);
        });
        return held;
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppDriver.useServer(server);
    }

    /**
     * A push bind still running ends in this test: after the next test's start it would reach that
     * test's app (a new channel id, a broadcast sent to it, the old account bound again).
     */
    @After
    public void tearDown() throws Exception {
        AppDriver.awaitPushBinds();
    }
}
