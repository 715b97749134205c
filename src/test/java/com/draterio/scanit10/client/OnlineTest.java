/*
 * Gives every test in a subclass a freshly started ErpServer and the process menu reached by
 * signing in to it, and stops that server after each test.
 */
package com.draterio.scanit10.client;

import com.draterio.scanit10.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ErpServer;

/**
 * Tests that begin signed in to the stand-in, on its process menu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnlineTest {

    protected ErpServer server;
    protected MenuActivity menu;

    @Before
    public void signIn() throws Exception {
        server = ErpServer.start(0);
        menu = Screens.signIn(server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
