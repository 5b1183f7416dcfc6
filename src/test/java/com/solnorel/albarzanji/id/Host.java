/*
 * Lets tests drive AudioCacheService under Robolectric: the constructor creates, starts and binds
 * it, and records its local broadcasts in order. Services started through the context are queued
 * by Robolectric and run only inside waitFor. Each pass there destroys services that have stopped
 * themselves, runs every queued start, idles the main looper and then checks the condition.
 * Services are kept one per class name and recreated after being destroyed. All starts share a
 * single startId counter, which destroyStopped compares with a service's stopSelf id. Tests read
 * the results through last, count and broadcasts.
 */
package com.solnorel.albarzanji.id;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as the host declares it, and each service that it starts as Android
 * would: one instance a class while it runs, destroyed once it stops itself after its last start.
 * Records what the service broadcasts to its clients.
 */
class Host {
    final Application context = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheApi api;
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Live service controllers keyed by class name; an entry is removed once the service has been
     * destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The startId of the most recent start for each class name, compared with stopSelf ids in
     * destroyStopped.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared by every service, so ids are unique across classes as well as increasing within one.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @SuppressWarnings("unchecked")
    Host() {
        final IntentFilter filter = new IntentFilter();
        // Intents carrying CATEGORY_DEFAULT still match this filter, because the filter declares
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.recorder, filter);
        final Intent intent = new Intent(this.context, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
        // The service gets startId 1 and stays outside running, so destroyStopped never destroys
        // it; close handles it.
        this.controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++this.startId);
        // The binder from onBind is used directly as the api, with no ServiceConnection in
        // between.
        this.api = ((ServiceBinder<AudioCacheApi>) this.controller.get().onBind(intent)).getService();
    }

    void start(Intent intent) {
        // Re-delivers to the same AudioCacheService instance with the next startId, as
        // startService would for a service that is already running.
        this.controller.withIntent(intent.setClass(this.context, AudioCacheService.class)).startCommand(0, ++this.startId);
    }

    /** Idles the main thread and runs the started services until the condition holds. */
    void waitFor(BooleanSupplier condition) throws Exception {
        // Ten-second deadline; the assertion below fails the test once it is passed.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Done before running new starts, so a service that stopped on an earlier pass is
            // recreated fresh, not reused.
            destroyStopped();
            // Drains every intent passed to startService since the last pass.
            for (Intent intent; (intent = shadowOf(this.context).getNextStartedService()) != null; ) {
                run(intent);
            }
            // Runs main-thread work posted by background threads, such as broadcast delivery.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits until every started service has stopped. */
    void settle() throws Exception {
        // Also needs the start queue to be empty, since a queued start would create a service
        // again.
        waitFor(() -> this.running.isEmpty() && shadowOf(this.context).peekNextStartedService() == null);
    }

    Intent last(String action) {
        // Searches from the end, so the newest matching broadcast wins; null if there is none.
        for (int i = this.broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(this.broadcasts.get(i).getAction())) {
                return this.broadcasts.get(i);
            }
        }
        return null;
    }

    int count(String action) {
        int n = 0;
        for (Intent intent : this.broadcasts) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    void close() {
        // The service is destroyed only while its cacheMap is non-null.
        if (this.controller.get().cacheMap != null) {
            this.controller.destroy();
        }
        for (ServiceController<? extends Service> service : this.running.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.recorder);
    }

    private void run(Intent intent) throws Exception {
        final String name = intent.getComponent().getClassName();
        destroyStopped();
        ServiceController<? extends Service> service = this.running.get(name);
        if (service == null) {
            // Created from the same class name the intent targets, with create() called once, like
            // the first start on a device.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            this.running.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++this.startId);
        // Recorded under the same counter value just passed to startCommand.
        this.lastStartIds.put(name, this.startId);
    }

    private void destroyStopped() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = this.running.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            final ShadowService shadow = shadowOf(entry.getValue().get());
            // stopSelf() with no id (0) always stops; stopSelf(id) stops only if id is the latest
            // start. For example, after starts 5 and 7, stopSelf(5) leaves the service running.
            if (shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == this.lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }
}
