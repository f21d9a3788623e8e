package com.elvaria.Jannifer.Lopez;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;

/**
 * Hosts the app under Robolectric as a device would: the content server stand-in on its port (or
 * a file host that answers slowly), one running instance of each bound service, started services
 * run in order (IntentServices at once, or on their own thread), AsyncTasks run at once (their
 * results are posted to the main looper), the MediaStore as this app sees it. As on a device, a
 * bound service that has stopped itself is destroyed once its last client has gone (onUnbind),
 * and the next client or start gets a new instance.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** The intents bindService connects with; Robolectric lists them among the started ones. */
	private final List<Intent> bindable = new ArrayList<>();
	/** Of those, the ones that only bind. */
	private final List<Intent> bindOnly = new ArrayList<>();
	/** IntentServices that work on their own thread, the running ones and their latest start ids. */
	private final List<Class<?>> background = new ArrayList<>();
	private final Map<Class<?>, IntentServiceController<?>> working = new HashMap<>();
	private final Map<Class<?>, Integer> latest = new HashMap<>();
	private ContentServer server;
	private HttpServer slow;
	private final CountDownLatch release = new CountDownLatch(1);
	private int startId;
	private boolean clients;

	AppHost() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new process: Robolectric keeps static fields between tests, and with them the
		// receivers that earlier tests' screens and services registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		serve(new File("stubs/content"));
		bindOnly.add(bindable(new Intent("com.elvaria.Jannifer.Lopez.audio.action.START", null, app, AudioService.class)));
		bindable(new Intent("com.elvaria.Jannifer.Lopez.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
	}

	/** Serves folder on the content server's port from now on; null stops serving. */
	void serve(File folder) throws Exception
	{
		if (slow != null)
		{
			release.countDown();
			slow.stop(1);
			slow = null;
		}
		if (server != null)
		{
			server.stop();
			server = null;
		}
		if (folder != null)
		{
			server = ContentServer.start(folder, ContentServer.PORT);
		}
	}

	/**
	 * From now on the file host answers slowly: the first bytes of /audio/NAME (a file of
	 * stubs/content) at once, the rest when serving changes again. The latch returned is counted
	 * down once such an answer has begun.
	 */
	CountDownLatch serveSlowly() throws Exception
	{
		serve(null);
		CountDownLatch answering = new CountDownLatch(1);
		slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ContentServer.PORT), 0);
		slow.createContext("/audio/", exchange ->
		{
			byte[] body = Files.readAllBytes(new File("stubs/content", exchange.getRequestURI().getPath().substring(7)).toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, 100);
			exchange.getResponseBody().flush();
			answering.countDown();
			try
			{
				release.await();
				exchange.getResponseBody().write(body, 100, body.length - 100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		slow.start();
		return answering;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			services.put(type, service = Robolectric.buildService(type).create().get());
			for (Intent intent : bindable)
			{
				if (intent.getComponent().getClassName().equals(type.getName()))
				{
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
							new ComponentName(app, type), service.onBind(intent));
				}
			}
		}
		return (T) service;
	}

	private Intent bindable(Intent intent) throws Exception
	{
		bindable.add(intent);
		service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		return intent;
	}

	/** Runs every started service and every posted task until nothing is left to do. */
	void run() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
		{
			unbindIfGone();
			if (bindOnly.stream().anyMatch(intent::filterEquals))
			{
				continue;
			}
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (background.contains(type))
			{
				// As on a device: the intent is queued to the running instance's worker thread; one
				// that has stopped itself is gone, and a new one takes the intent
				IntentServiceController<?> worker = working.get(type);
				if (worker != null && stoppedSelf(worker.get(), latest.get(type)))
				{
					working.remove(type).destroy();
					worker = null;
				}
				if (worker == null)
				{
					working.put(type, worker = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create());
				}
				latest.put(type, ++startId);
				worker.get().onStartCommand(intent, 0, startId);
				if (stoppedSelf(worker.get(), startId))
				{
					working.remove(type).destroy();
				}
			}
			else if (IntentService.class.isAssignableFrom(type))
			{
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
			else
			{
				Service service = service(type);
				service.onStartCommand(intent, 0, ++startId);
				if (!clients && stoppedSelf(service, startId))
				{
					replace(type);
				}
			}
		}
		unbindIfGone();
	}

	/** The service is destroyed; the next client or start gets a new instance. */
	private void replace(Class<? extends Service> type)
	{
		services.remove(type).onDestroy();
		service(type);
	}

	/** When the last client has gone, the bound services are unbound; those that stop go. */
	private void unbindIfGone()
	{
		boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
		if (clients && !bound)
		{
			for (Class<?> type : new ArrayList<>(services.keySet()))
			{
				Service service = services.get(type);
				stoppedSelf(service, 0);
				service.onUnbind(null);
				if (stoppedSelf(service, 0))
				{
					replace(service.getClass());
				}
			}
		}
		clients = bound;
	}

	/**
	 * Whether the service has stopped itself since the last call, as Android decides it: stopSelf(),
	 * or stopSelf(id) with its latest start id. (Robolectric only records the calls.)
	 */
	private static boolean stoppedSelf(Service service, int latestId)
	{
		boolean stopped = shadowOf(service).isStoppedBySelf()
				&& (shadowOf(service).getStopSelfId() == 0 || shadowOf(service).getStopSelfId() == latestId);
		ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
		ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
		return stopped;
	}

	/** From now on, IntentServices of this type work on their own thread, as on a device. */
	void inBackground(Class<? extends IntentService> type)
	{
		background.add(type);
	}

	/**
	 * The MediaStore as a device shows it to this app (targetSdk 28, legacy storage): rows with a
	 * file path; deleting a row that is not there deletes nothing. Robolectric's own fake is the
	 * scoped MediaStore, which refuses both.
	 */
	public static class LegacyMediaStore extends ContentProvider
	{
		private final Map<Long, ContentValues> rows = new HashMap<>();
		private long last;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri table, ContentValues values)
		{
			rows.put(++last, values);
			return ContentUris.withAppendedId(table, last);
		}

		@Override
		public int delete(Uri table, String where, String[] args)
		{
			int before = rows.size();
			rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
			return before - rows.size();
		}

		@Override
		public String getType(Uri uri)
		{
			return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	void stop() throws Exception
	{
		for (IntentServiceController<?> worker : working.values())
		{
			worker.destroy();
		}
		serve(null);
	}
}
