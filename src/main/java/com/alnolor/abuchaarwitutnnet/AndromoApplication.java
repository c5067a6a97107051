/*
 * Application subclass that installs multidex before anything else loads. On creation it disables
 * leak watching, caches resources and the application context in static fields, and reads the
 * settings and service singletons, which forces their classes to initialize, with ad setup between
 * them.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	private static android.content.Context appContext;
	private RefWatcher refWatcher;

	@Override
	protected void attachBaseContext(android.content.Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		refWatcher = RefWatcher.DISABLED;

		resources = getResources();
		appContext = getApplicationContext();

		SettingsHolder settings = SettingsHolder.Instance.INSTANCE;

		AdManager.initialize();

		ServiceHolder service = ServiceHolder.Instance.INSTANCE;
	}
}
