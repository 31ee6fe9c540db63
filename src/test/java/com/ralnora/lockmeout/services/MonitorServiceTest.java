package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    @Test
    public void runsInForegroundAndTellsClientsWhenItRunsAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MonitorService> controller = Robolectric.buildService(MonitorService.class,
                new Intent(app, MonitorService.class).putExtra("lockoutTimesAlreadyUpdated", false)).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertNotNull(new Messenger(controller.get().onBind(new Intent(app, MonitorService.class).setAction("LockMeOut.Test"))));

        controller.destroy();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        assertEquals("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getBooleanExtra("running", false));
        assertFalse(broadcasts.get(1).getBooleanExtra("running", true));
    }
}
