package com.elvaria.Jannifer.Lopez;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contentserver.ContentServer;

/**
 * Hosts the app under Robolectric as a device would: the content server stand-in on its port,
 * one running instance of each bound service, started services run in order, AsyncTasks run at
 * once (their results are posted to the main looper).
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** Robolectric lists bind intents among the started ones; these only bind. */
	private final List<Intent> bindOnly = new ArrayList<>();
	private ContentServer server;
	private int startId;

	AppHost() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = ContentServer.start(new File("stubs/content"), ContentServer.PORT);
		bindOnly.add(bindable(new Intent("com.elvaria.Jannifer.Lopez.audio.action.START", null, app, AudioService.class)));
		bindable(new Intent("com.elvaria.Jannifer.Lopez.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	private Intent bindable(Intent intent) throws Exception
	{
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), service(type).onBind(intent));
		return intent;
	}

	/** Runs every started service and every posted task until nothing is left to do. */
	void run() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (bindOnly.stream().anyMatch(intent::filterEquals))
			{
				continue;
			}
			if (IntentService.class.isAssignableFrom(type))
			{
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
			else
			{
				service(type).onStartCommand(intent, 0, ++startId);
			}
		}
	}

	void stop()
	{
		server.stop();
	}
}
