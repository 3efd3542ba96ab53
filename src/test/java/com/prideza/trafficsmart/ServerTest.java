package com.prideza.trafficsmart;

import com.prideza.trafficsmart.server.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Runs the replacement server while the tests of a class run. */
public abstract class ServerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		FeedServer.start(FeedServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		FeedServer.stop();
	}
}
