/*
 * Stand-in for the part of Android's system that Robolectric leaves to its caller: it runs the
 * main looper, its clock going with real time, and runs each service that the app started
 * (Robolectric only records startService).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
	private static int startId;

	/** Runs the host until the condition holds or the time is up; answers the condition. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		long last = System.nanoTime();
		while (true) {
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, service).create().startCommand(0, ++startId);
			}
			boolean done = condition.getAsBoolean();
			if (done || System.currentTimeMillis() > deadline) {
				return done;
			}
			Thread.sleep(10);
		}
	}
}
