/*
 * Robolectric tests of MainActivity. Each test gets a freshly set-up activity with Bluetooth on
 * and the static run flags reset, then drives it through its buttons or by calling its methods
 * directly, and delivers found-device broadcasts through RunApp. It then checks the status text,
 * the timer, the registered receivers and the files left in the storage folder. Upload tests
 * listen on port 1338, with DataServer or an inline slow handler, and restore any static they
 * change in a finally block.
 */
package com.telneto.android.telneto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OWN_ADDRESS = "00:11:22:33:44:55";
    /**
     * The same default adapter the activity sees, so its shadow's enabled and discovering state is
     * what the activity reads and changes.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Folder holding the temporary file, the closed files named by epoch ms and the queue list
     * file.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), MainActivity.FILE_ROOT);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        // These flags are static, so each test sets them before setup lets the activity read them
        // at creation.
        MainActivity.firstCreation = true;
        MainActivity.runningStatus = false;
        // Enabled before setup so that creation runs with Bluetooth already on.
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Set before any device is found, which is when the address is needed for a record.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_address", OWN_ADDRESS);
    }

    @After
    public void cancelTimer() {
        if (activity.timer != null) {
            activity.timer.cancel();
        }
        MainActivity.runningStatus = false;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.running_status_text_view)).getText().toString();
    }

    /**
     * Creates the folder first, because a test may write before the activity has made it.
     */
    private void write(String name, String content) throws Exception {
        folder.mkdirs();
        Files.writeString(new File(folder, name).toPath(), content);
    }

    @Test
    public void openShowsTheScreenAndAsksForPermissionsAndDiscoverabilityOnce() {
        assertEquals("Parado", status());
        assertTrue(((TextView) activity.findViewById(R.id.aboutTextView)).getText().toString().startsWith("Sobre: enquanto"));
        assertTrue(((TextView) activity.findViewById(R.id.warningTextView)).getText().toString()
                .startsWith("Atenção: mantenha o Bluetooth"));
        ShadowActivity shadow = shadowOf(activity);
        // The permission request holds these three permissions in this exact order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        ShadowActivity.IntentForResult discoverable = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        // A duration of 0 asks Android to keep the device discoverable with no time limit.
        assertEquals(0, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));
        assertEquals(MainActivity.DISCOVERY_REQUEST, discoverable.requestCode);

        // A screen recreated while running asks for no permission and is brought back to "Rodando".
        MainActivity.runningStatus = true;
        // The new activity replaces the field, so the @After cancels this activity's timer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("Rodando", status());
        assertNotNull(activity.timer);
    }

    @Test
    public void startRunsDiscoveryAndRegistersTheReceiver() throws Exception {
        // Returns once a receiver is registered, or after 200 waits of 50 ms.
        RunApp.tapStartAndWaitForDiscovery(activity);
        assertEquals("Rodando", status());
        assertTrue(adapter.isDiscovering());
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));

        // The next timer run registers no second receiver, so a device found is recorded once.
        activity.connectBluetooth();
        RunApp.find(activity, "AA:BB:CC:DD:EE:01");
        // A second registered receiver would record the same device twice, giving 2 lines instead
        // of 1.
        assertEquals(1, Files.readAllLines(new File(folder, MainActivity.temporaryFileName).toPath()).size());

        // A destroyed screen leaves neither its receiver nor its timer behind.
        Timer timer = activity.timer;
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // Timer.schedule throws IllegalStateException only on a cancelled timer, which proves
        // destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void startAsksToTurnBluetoothOnWhenItIsOff() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // Drains the discoverable request made at creation, so the next request read is the one
        // Iniciar makes.
        shadowOf(activity).getNextStartedActivityForResult();
        RunApp.tapStartAndWaitForDiscovery(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void startDoesNothingWithAFullQueue() {
        // Fills the queue with names "0" up to MAX_QUEUE_SIZE-1, and start(null) then returns
        // before changing the status or making a timer.
        for (int i = 0; i < MainActivity.MAX_QUEUE_SIZE; i++) {
            activity.addFileToQueue(activity.filesQueue, "" + i);
        }
        activity.start(null);
        assertEquals("Parado", status());
        assertNull(activity.timer);
    }

    @Test
    public void foundDevicesAreRecordedAndTheFileClosedAtTwenty() throws Exception {
        RunApp.tapStartAndWaitForDiscovery(activity);
        File tempFile = new File(folder, MainActivity.temporaryFileName);
        // With a minimum of 20, this finds 19 devices, EE:01 to EE:19, and the file stays open at
        // 19 lines.
        for (int i = 1; i < MainActivity.MIN_FOUND_DEVICES_PER_FILE; i++) {
            RunApp.find(activity, String.format("AA:BB:CC:DD:EE:%02d", i));
        }
        List<String> lines = Files.readAllLines(tempFile.toPath());
        assertEquals(MainActivity.MIN_FOUND_DEVICES_PER_FILE - 1, lines.size());
        // The fields are own address, device address, 13-digit epoch ms, the date as dd.MM.yyyy
        // and the time as HH:mm:ss.
        assertTrue(lines.get(0), lines.get(0).matches(
                OWN_ADDRESS + " AA:BB:CC:DD:EE:01 \\d{13} \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // The server is down: the closed file stays, under an epoch-ms name.
        RunApp.find(activity, "AA:BB:CC:DD:EE:20");
        assertFalse(tempFile.exists());
        File[] closed = folder.listFiles();
        // Exactly one entry, so no queue list file is left in the folder at this point.
        assertEquals(1, closed.length);
        assertTrue(closed[0].getName().matches("\\d{13}"));
        assertEquals(MainActivity.MIN_FOUND_DEVICES_PER_FILE, Files.readAllLines(closed[0].toPath()).size());
    }

    @Test
    public void stopTurnsBluetoothOffAndClosesTheTemporaryFile() throws Exception {
        activity.stop(null);
        assertEquals("Parado", status());
        assertTrue(adapter.isEnabled());

        RunApp.tapStartAndWaitForDiscovery(activity);
        RunApp.find(activity, "AA:BB:CC:DD:EE:01");
        // A server that takes 1.5 s to take the closed file: Parar does not wait for it.
        HttpServer server = HttpServer.create(new InetSocketAddress(1338), 0);
        server.createContext("/data/", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            long began = System.nanoTime();
            activity.findViewById(R.id.stop_button).performClick();
            // Finishing in under 1 s, against the 1.5 s handler, shows the upload does not block
            // the click.
            assertTrue(System.nanoTime() - began < 1_000_000_000L);
            assertEquals("Pausado", status());
            assertNull(activity.timer);
            assertFalse(adapter.isEnabled());
            String[] names = folder.list();
            assertEquals(1, names.length);
            assertTrue(names[0].matches("\\d{13}"));
            // The slow answer counts as sent: the file goes.
            RunApp.waitForTheQueueToBeSent(folder);
            assertEquals(0, folder.list().length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theQueueIsSentAndEachSentFileDeleted() throws Exception {
        Path store = Files.createTempFile("received", ".txt");
        HttpServer server = DataServer.start(1338, store);
        try {
            write("1000", "00:11:22:33:44:55 AA:BB:CC:DD:EE:01 1000 01.01.1970 12:00:01\n");
            write("2000", "00:11:22:33:44:55 AA:BB:CC:DD:EE:02 2000 01.01.1970 12:00:02\n");
            // The unfinished temporary file must be neither sent nor deleted.
            write(MainActivity.temporaryFileName, "not finished\n");
            // cleanQueue returns how many files remain queued, 0 once both are sent.
            assertEquals(0, activity.cleanQueue(activity.filesQueue));
        } finally {
            server.stop(0);
        }
        // Only the temporary file is left, so the queue list file is not left in the folder
        // either.
        assertEquals(Arrays.asList(MainActivity.temporaryFileName), Arrays.asList(folder.list()));
        List<String> received = Files.readAllLines(store);
        // Sorted, so the test does not rely on the order in which the two uploads arrive.
        received.sort(null);
        assertEquals(Arrays.asList("00:11:22:33:44:55 AA:BB:CC:DD:EE:01 1000 01.01.1970 12:00:01",
                "00:11:22:33:44:55 AA:BB:CC:DD:EE:02 2000 01.01.1970 12:00:02"), received);
    }

    @Test
    public void theQueueStaysWhenTheServerIsDownOrRefuses() throws Exception {
        write("1000", "a record\n");
        write("2000", "another record\n");
        // With nothing listening, both files stay queued and the count is 2.
        assertEquals(2, activity.cleanQueue(activity.filesQueue));
        // A second pass queues no name twice.
        assertEquals(2, activity.cleanQueue(activity.filesQueue));

        HttpServer server = DataServer.start(1338, Files.createTempFile("received", ".txt"));
        String url = MainActivity.SERVER_URL;
        // Requests then go to a path the server has no context for, so they are refused and count
        // as unsent.
        MainActivity.SERVER_URL = url.replace("/data/", "/other/");
        try {
            String[] queue = new String[MainActivity.MAX_QUEUE_SIZE + 1];
            queue[0] = "";
            assertEquals(2, activity.cleanQueue(queue));
        } finally {
            MainActivity.SERVER_URL = url;
            server.stop(0);
        }
        assertEquals(2, folder.list().length);
    }

    @Test
    public void theEncoderEscapesUnsafeCharactersAsTwoHexDigits() {
        MainActivity.URLParamEncoder encoder = activity.new URLParamEncoder();
        // Colon becomes %3A and space becomes %20, while letters, digits and dots stay as they
        // are.
        assertEquals("AA%3ABB%2012.05.2019%2003%3A04%3A05", encoder.Encode("AA:BB 12.05.2019 03:04:05"));
        // Reserved and unsafe signs are escaped, while letters, '-', '_', digits, '.', '~' and '*'
        // pass through unchanged.
        assertEquals("%24%26%2B%2C%2F%3B%3D%3F%40%3C%3E%23%25a-z_09.~*", encoder.Encode("$&+,/;=?@<>#%a-z_09.~*"));
        // The character é gives the single code %E9, which DataServer decodes as ISO-8859-1.
        assertEquals("%E9", encoder.Encode("\u00e9"));
    }

    @Test
    public void theQueueListIsSavedOneNameALineAndReadBackUpToThirty() throws Exception {
        // The empty string and null end the list, so only two names are written, one per line.
        activity.passVectorToFile(new String[]{"1000", "2000", "", null});
        File queueFile = new File(folder, MainActivity.queueListFileName);
        assertEquals("1000\n2000\n", Files.readString(queueFile.toPath()));
        String[] read = new String[MainActivity.MAX_QUEUE_SIZE + 1];
        activity.passFileToVector(read);
        assertEquals(Arrays.asList("1000", "2000", ""), Arrays.asList(read).subList(0, 3));

        StringBuilder many = new StringBuilder();
        // Writes MAX_QUEUE_SIZE+5 names, "0" to "34" when the maximum is 30.
        for (int i = 0; i < MainActivity.MAX_QUEUE_SIZE + 5; i++) {
            many.append(i).append('\n');
        }
        write(MainActivity.queueListFileName, many.toString());
        activity.passFileToVector(read);
        assertEquals(MainActivity.MAX_QUEUE_SIZE, activity.getQueueSize(read));
        // Only the first MAX_QUEUE_SIZE lines are read, so with 30 the last slot kept holds "29"
        // and the names "30" to "34" are dropped.
        assertEquals("29", read[MainActivity.MAX_QUEUE_SIZE - 1]);
    }
}
