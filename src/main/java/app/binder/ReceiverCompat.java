/*
 * Registers a broadcast receiver through ReceiverRegistrar with a flags value when
 * BuildCompat.supportsReceiverFlags() reports support, and through the two-argument
 * Context.registerReceiver otherwise; both return the registration's Intent.
 */
package app.binder;

import platform.ReceiverRegistrar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public abstract class ReceiverCompat extends ContextCompat {

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (BuildCompat.supportsReceiverFlags()) {
        	int flags = (BuildCompat.supportsReceiverFlags()) ? 2 : 0;

            return ReceiverRegistrar.register(context, receiver, filter, flags);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}
