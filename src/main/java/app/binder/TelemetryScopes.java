/*
 * One telemetry Scope, initialized before the scopes array is built, so the array never holds
 * null.
 */
package app.binder;

import app.payload.Scope;

public abstract class TelemetryScopes {
	public static final Scope clientTelemetry;
	static {
		clientTelemetry = new Scope("CLIENT_TELEMETRY", 1L);
	}

	public static final Scope[] scopes = new Scope[] { clientTelemetry };
}
