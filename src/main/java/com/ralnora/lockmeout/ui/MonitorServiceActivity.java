package com.ralnora.lockmeout.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns one binding to MonitorService. At most one bind is in flight at a time. Messages sent while
 * binding are queued and replayed on connect. An unbind requested while binding is deferred until
 * the connection arrives.
 */
public abstract class MonitorServiceActivity extends AppCompatActivity {
    private Messenger serviceMessenger;
    private boolean bindingRequested;
    private boolean unbindRequested;
    /**
     * Holds Runnable replays. It is null when nothing is queued and is created lazily on the first
     * queued send.
     */
    private List queuedMessages;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established (service has been bound to).
         * Unbinds right away if that was requested while binding, otherwise sends queued messages
         * to the service, if any.
         *
         * @param name The component name of the service that has been connected.
         * @param service Binder of the service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "onServiceConnected() - MonitorService");
            serviceMessenger = new Messenger(service);
            bindingRequested = false;
            // A pending unbind wins over queued messages. Unbinding clears the queue, so those
            // messages are never sent.
            if (unbindRequested) {
                unbindMonitorService3();
            } else if (queuedMessages != null) {
                Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "Sending " + queuedMessages.size() + " queued message(s) to MonitorService");
                // Each replay re-enters sendMessageToMonitorService, which now sends directly
                // because serviceMessenger is set.
                for (Object message : queuedMessages) {
                    ((Runnable) message).run();
                }
                // Cleared only after every replay has run.
                queuedMessages = null;
            }
        }

        /**
         * Called when a connection to the Service has been lost.
         * This typically happens when the process hosting the service has crashed/been killed.
         * The binding stays registered and reconnects when the service restarts, so it is treated
         * as pending again; clear all queued messages and reset the other states.
         *
         * @param name The component name of the service whose connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "onServiceDisconnected() - MonitorService");
            bindingRequested = true;
            unbindRequested = false;
            serviceMessenger = null;
            queuedMessages = null;
        }

    };

    /**
     * Called in order to bind to the {@link MonitorService}.
     *
     * @param action The action to send to the service via a {@link android.content.Intent}
     */
    public void bindMonitorService3(String action) {
        Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "bindMonitorService()");
        // Guards against a second bindService call with the same connection while one is pending
        // or established.
        if (!bindingRequested && serviceMessenger == null) {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "Binding MonitorService");
            bindingRequested = true;
            unbindRequested = false;
            Intent monitorServiceIntent = new Intent(getApplicationContext(), MonitorService.class).setAction(action);
            bindService(monitorServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "MonitorService already bound or binding");
            unbindRequested = false;
        }
    }

    /**
     * Called in order to send a message to the {@link MonitorService}.
     *
     * @param what Defines the message that's delivered to the {@link MonitorService}.
     * @param data An optional bundle of data to pass to the service.
     */
    public void sendMessageToMonitorService(final int what, final Bundle data) {
        Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "sendMessageToMonitorService([" + what + "])");
        if (serviceMessenger != null) {
            Message message = Message.obtain(null, what);
            if (data != null) {
                message.setData(data);
            }
            try {
                // A failed send is only logged. It is neither retried nor queued.
                serviceMessenger.send(message);
            } catch (Exception e) {
                Utils.logError("LockMeOut.ActivityBindingMonitorService", "Error: " + e.getMessage());
            }
        } else if (bindingRequested) {
            Utils.logWarning("LockMeOut.ActivityBindingMonitorService", "monitorService not yet bound! Adding message to queue");
            if (queuedMessages == null) {
                queuedMessages = new ArrayList();
            }
            // Captures what and data. The replay sends only if the messenger is still set when it
            // runs.
            queuedMessages.add(new Runnable() {
                @Override
                public void run() {
                    if (serviceMessenger != null) {
                        sendMessageToMonitorService(what, data);
                    }
                }
            });
        } else {
            // Without a pending bind, the message is dropped after this warning.
            Utils.logWarning("LockMeOut.ActivityBindingMonitorService", "Trying to send message but we haven't asked to bind!");
        }
    }

    /**
     * Called in order to unbind from the {@link MonitorService}.
     */
    public void unbindMonitorService3() {
        Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "unbindMonitorService()");
        if (serviceMessenger != null) {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "Unbinding MonitorService");
            // Fields are reset only after unbindService, so a repeated call finds no messenger and
            // does nothing.
            unbindService(serviceConnection);
            bindingRequested = false;
            unbindRequested = false;
            serviceMessenger = null;
            queuedMessages = null;
        } else if (bindingRequested) {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "We are not yet bound, will unbind after finished binding");
            // The actual unbind happens later in onServiceConnected.
            unbindRequested = true;
        } else {
            Utils.logDebug("LockMeOut.ActivityBindingMonitorService", "MonitorService not bound");
        }
    }

}
