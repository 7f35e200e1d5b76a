package com.telneto.android.telneto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as its host, and does the host's part: taps Iniciar,
 * delivers the radio's ACTION_FOUND for each address in -Ddevices, taps Parar, and prints the screen
 * after each step and the files left in CampusNet_Data. Not run by a plain `mvn test`; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), "bluetooth_address",
                System.getProperty("ownAddress", "00:11:22:33:44:55"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show("Opened", activity);

        tapStartAndWaitForDiscovery(activity);
        show("Iniciar tapped, discovering: " + adapter.isDiscovering(), activity);

        for (String address : System.getProperty("devices", "").split(",")) {
            if (!address.isEmpty()) {
                find(activity, address);
                show("Found " + address, activity);
            }
        }

        activity.findViewById(R.id.stop_button).performClick();
        show("Parar tapped, Bluetooth on: " + adapter.isEnabled(), activity);
        File folder = new File(Environment.getExternalStorageDirectory(), MainActivity.FILE_ROOT);
        waitForTheQueueToBeSent(folder);
        String[] files = folder.list();
        System.out.println("Files left in " + MainActivity.FILE_ROOT + ": " + Arrays.toString(files));
    }

    /** Taps Iniciar and waits for the timer's first run to register the receiver of found devices. */
    static void tapStartAndWaitForDiscovery(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.start_button).performClick();
        for (int i = 0; i < 200 && shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    /** Parar and a closed file send the queue in the background: waits up to 5 s for the folder to empty. */
    static void waitForTheQueueToBeSent(File folder) throws InterruptedException {
        for (int i = 0; i < 100 && folder.list() != null && folder.list().length > 0; i++) {
            Thread.sleep(50);
        }
    }

    /** The radio's broadcast for a found device, delivered on the main thread. */
    static void find(Activity activity, String address) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String step, Activity activity) {
        System.out.println("== " + step);
        for (int id : new int[]{R.id.running_status_text_view, R.id.start_button, R.id.stop_button,
                R.id.aboutTextView, R.id.warningTextView}) {
            System.out.println("   " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
