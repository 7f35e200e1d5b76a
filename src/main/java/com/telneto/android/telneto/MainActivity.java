/*
 * Counts nearby Bluetooth devices while the screen is running and ships the records to a server.
 * Start schedules a timer that uploads queued files and then begins a discovery pass every 40 s.
 * The broadcast receiver appends one line per found device to a temporary file and renames it to a
 * timestamp-named capture file once enough devices are counted. cleanQueue adds capture files to
 * filesQueue and uploads them one at a time, newest queued first, as an HTTP GET whose path holds
 * the URL-encoded file text, deleting each file the server answers with 200. The timer thread, the
 * send threads and the receiver share filesQueue, foundDevicesCounter and lastFileSent, while
 * runningStatus is static and so outlives a recreated screen.
 */
package com.telneto.android.telneto;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.ClientProtocolException;

public class MainActivity extends AppCompatActivity {

    private BluetoothAdapter cnBluetoothAdapter;
    public String cnDeviceName;


    /**
     * Request code passed with the discoverable request started in onCreate.
     */
    public static int DISCOVERY_REQUEST = 1;
    public Timer timer;
    /**
     * A capture file is closed after this many finds if the server answers a ping, or after
     * MAX_FOUND_DEVICES_PER_FILE - 1 finds regardless.
     */
    public static int MIN_FOUND_DEVICES_PER_FILE = 20;
    public static int MAX_FOUND_DEVICES_PER_FILE = 200;
    /**
     * Queue capacity; start refuses to run and the timer skips scanning once this many files wait
     * to be sent.
     */
    public static int MAX_QUEUE_SIZE = 30;
    /**
     * Values for lastFileSent: TRUE after a 200 response, FALSE after any other code, UNDEFINED
     * once a success has been consumed.
     */
    public static int TRUE = 1;
    public static int FALSE = 0;
    public static int UNDEFINED = 2;
    /**
     * Static, so a recreated screen still sees that scanning was on.
     */
    public static boolean runningStatus = false;
    /**
     * Capture file the receiver appends to; cleanQueue never queues it, nor queueListFileName.
     */
    public static String temporaryFileName = "tempFile";
    public static String queueListFileName = "queueFile";
    // The system property SERVER_IP_ADDRESS points the app at another data server.
    public static String SERVER_IP_ADDRESS = System.getProperty("SERVER_IP_ADDRESS", "203.0.113.10");
    public static String SERVER_PORT = "1338";
    /**
     * Built once when the class loads, so the ping target and the upload address agree only while
     * SERVER_IP_ADDRESS is left alone afterwards.
     */
    public static String SERVER_URL = "http://" + SERVER_IP_ADDRESS + ":" + SERVER_PORT + "/data/";
    public static String FILE_ROOT = "CampusNet_Data";
    /**
     * Static, so the permission and discoverable requests appear only on the first creation in a
     * process.
     */
    public static boolean firstCreation = true;
    public Date date;
    public long lastSentTime;
    public int foundDevicesCounter;
    public boolean fileEnded = false;
    public int lastFileSent = UNDEFINED;
    public boolean receiverRegistered = false;
    /**
     * Queue of file names ended by an empty string, with one spare slot so a full queue of 30
     * still has room for its terminator. Slots past the terminator may hold stale names or null.
     */
    public String[] filesQueue = new String[MAX_QUEUE_SIZE + 1];
    public String cnMyDeviceAddress;

    /**
     * First periodic task; stop replaces it, because a TimerTask that has been scheduled cannot be
     * scheduled again on a new Timer.
     */
    public TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            readQueue(filesQueue);
            // Uploads what it can before scanning, so the size checked below is what is still
            // waiting.
            int queueSize = cleanQueue(filesQueue);
            String quantos = "Queue size: " + queueSize;
            Log.i("DEBUG", quantos);
            if (queueSize < MAX_QUEUE_SIZE) {
                connectBluetooth();
            }
        }

    };

    // Sends the queue off the main thread, which the pings and uploads would hold up.
    public Runnable sendQueue = new Runnable() {
        @Override
        public void run() {
            readQueue(filesQueue);
            cleanQueue(filesQueue);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        // Gives the queue its terminator; getQueueSize walks until it meets an empty string and
        // would fail on the null slots without this.
        filesQueue[0] = "";


        //Habilitando Bluetooth
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        int mode = discoverableIntent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

        if (firstCreation) {
            Log.i("NEW DEBUG","entrou");
            //Requesting permission from user for Location Search
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            // Android reads a duration of 0 as discoverable with no time limit.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivityForResult(discoverableIntent, DISCOVERY_REQUEST);
        }
        firstCreation = false;

        TextView runningStatusTextView = findViewById(R.id.running_status_text_view);

        // After recreation runningStatus may still be true while the new view shows "Parado"; stop
        // then start resets the state and builds a timer owned by this screen.
        if(runningStatus){
            if(runningStatusTextView.getText().equals("Parado")) {
                Button stopButton = findViewById(R.id.stop_button);
                stop(stopButton);
                Button startButton = findViewById(R.id.start_button);
                start(startButton);
            }
        }
        Log.i("BUG TELAA","hhdfjsdjsd");

        TextView aboutTextView = findViewById(R.id.aboutTextView);
        aboutTextView.setText(Html.fromHtml(getString(R.string.about)));

        TextView warningTextView = findViewById(R.id.warningTextView);
        warningTextView.setText(Html.fromHtml(getString(R.string.warning)));

    }

    @Override
    protected void onDestroy() {
        // The timer and the receiver belong to this screen; a screen recreated while running
        // starts its own in onCreate.
        if (timer != null) {
            timer.cancel();
        }
        if (receiverRegistered) {
            unregisterReceiver(cnReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    public void start(View v){

        // Does nothing if already running or if 30 files are queued.
        if(!runningStatus && getQueueSize(filesQueue)<MAX_QUEUE_SIZE) {

            runningStatus = true;
            String texto = "Rodando";
            TextView changeText = findViewById(R.id.running_status_text_view);
            changeText.setText(texto);
            // Each run starts a fresh count toward the next capture file.
            foundDevicesCounter = 0;
            fileEnded = false;

            timer = new Timer();
            // Runs at once, then every 40000 ms (40 s). Scheduled once the status reads "Rodando",
            // which the first run checks before it scans.
            timer.scheduleAtFixedRate(timerTask, 0, 40000);
        }
    }

    public void stop(View v){

        if(runningStatus){

            if(timer!=null){
                timer.cancel();
                timer = null;
            }

            // Scanning stops with Bluetooth switched off; connectBluetooth asks the user to switch
            // it back on on the next run.
            cnBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (cnBluetoothAdapter.isEnabled()) {
                cnBluetoothAdapter.disable();
            }

            runningStatus = false;
            String texto = "Pausado";
            TextView changeText = findViewById(R.id.running_status_text_view);
            changeText.setText(texto);

            //closing file
            if(fileEnded == false) {
                // Whatever has been captured so far becomes a capture file named by the current
                // time in milliseconds; if no temporary file exists, renameTo just returns false.
                File sdCard = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);
                if (!sdCard.exists()) {
                    sdCard.mkdirs();
                }

                File tFile = new File(sdCard,temporaryFileName);
                Log.i("FILE","Arquivo Finalizado!");
                String fileFinalName = ""+ (new Date()).getTime();
                File newFile = new File(sdCard,fileFinalName);
                tFile.renameTo(newFile);
            }
            // Runs cleanQueue on its own thread so the pings and waiting uploads do not stall this
            // call.
            new Thread(sendQueue).start();

            // Unlike the first task, this one checks the status text before scanning, so runs
            // after a restart start discovery only while the screen reads "Rodando".
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    readQueue(filesQueue);
                    int queueSize = cleanQueue(filesQueue);
                    String quantos = "Queue size: " + queueSize;
                    Log.i("DEBUG", quantos);
                    if(queueSize < MAX_QUEUE_SIZE){
                        TextView runningStatusTextView = findViewById(R.id.running_status_text_view);
                        if(runningStatusTextView.getText().equals("Rodando")) {
                            connectBluetooth();
                        }
                    }
                }
            };
        }
    }

    /**
     * Runs on the timer thread. It starts a discovery pass and makes sure the receiver is
     * listening; found devices arrive later through cnReceiver.
     */
    public void connectBluetooth(){

        TextView runningStatusTextView = findViewById(R.id.running_status_text_view);

        if(runningStatusTextView.getText().equals("Rodando")) {

            cnBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (cnBluetoothAdapter == null) {
                Context context = getApplicationContext();
            }

            if (cnBluetoothAdapter.isEnabled()) {
                // Get the Bluetooth chip set's hardware address
                Context context = getApplicationContext();
                // Reads the adapter address from secure settings; it ends up as the first field of
                // each record line.
                cnMyDeviceAddress = Settings.Secure.getString(context.getContentResolver(),
                        "bluetooth_address");

                // Discover the device name
                cnDeviceName = cnBluetoothAdapter.getName();

                // Get the state of the Bluetooth chip set
                int cnState = cnBluetoothAdapter.getState();
                String cnNameStateAddress = cnDeviceName + " : " + cnMyDeviceAddress + " : " + cnState;
            } else {
                // The enable request only opens a prompt; the lines below run on without waiting
                // for the answer.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1);
            }
            // Bonded devices are only logged, never written to the capture file.
            Set<BluetoothDevice> pairedDevices = cnBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String cnDeviceAddress = device.getAddress();
                    String cnDeviceName = device.getName();
                    String cnNewText2 = "Paired - " + (new Date()).getTime() + cnDeviceName + " : " + cnDeviceAddress;
                    Log.i("BT", cnNewText2);
                }
            }
            // Each call starts a new pass; every device it reports comes back as ACTION_FOUND to
            // cnReceiver.
            cnBluetoothAdapter.startDiscovery();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered once per screen: a second registration would record each device found twice.
            if (!receiverRegistered) {
                registerReceiver(cnReceiver, filter);
                receiverRegistered = true;
            }
        }




    }

    /**
     * Runs for each discovery broadcast. Only ACTION_FOUND does work: it records the device and
     * may close the capture file and trigger an upload.
     */
    private final BroadcastReceiver cnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i("BT", "GOT IN!");
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i("BT", "GOT OUT!");
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i("BT", "FOUND!");
                BluetoothDevice cnDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                //Registering findings
                long currentTime = (new Date()).getTime();
                String foundMessage = new Date(currentTime) + " : " + cnDevice.getAddress() + "\n";
                Log.i("FOUND", foundMessage);

                // hh is the 12-hour hour, so the readable time has no AM/PM; the millisecond field
                // before it is the exact one.
                SimpleDateFormat ft = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
                currentTime = System.currentTimeMillis();
                cnMyDeviceAddress = Settings.Secure.getString(context.getContentResolver(),
                        "bluetooth_address");
                // One record: own address, found address, epoch milliseconds, readable time,
                // separated by spaces.
                String s = cnMyDeviceAddress + " " + cnDevice.getAddress() + " " + currentTime + " "+ft.format((new Date(currentTime) ))+ '\n';

                try {

                    final File file = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);

                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    File tFile = new File(file,temporaryFileName);


                    // Opens in append mode and closes after each record, so every find reaches the
                    // file even if scanning stops.
                    FileWriter writer = new FileWriter(tFile, true);

                    // Counted before the write, so a failed write still counts toward closing the
                    // file.
                    foundDevicesCounter ++;
                    writer.append(s);
                    writer.flush();
                    writer.close();
                    Log.i("FILE", "Data has been written to Report File");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String quantos = "Contagem: " + foundDevicesCounter;
                // Example: with the server pingable the file closes at the 20th find; without it,
                // finds keep appending until the 199th, and each find from the 20th on pings
                // again.
                Log.i("DEBUG", quantos);

                //syncing file
                if ((foundDevicesCounter >= MIN_FOUND_DEVICES_PER_FILE && IsConnectedToInternet())|| foundDevicesCounter >= MAX_FOUND_DEVICES_PER_FILE-1) {
                    File sdCard = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);
                    if (!sdCard.exists()) {
                        sdCard.mkdirs();
                    }


                    File tFile = new File(sdCard,temporaryFileName);

                    // The flag is set and cleared within this block, so stop still renames any
                    // records gathered after this point.
                    fileEnded = true;

                    String fileFinalName = ""+ (new Date()).getTime();

                    File newFile = new File(sdCard,fileFinalName);

                    // Renaming frees the temporary name, and the next find starts a new temporary
                    // file.
                    tFile.renameTo(newFile);

                    // The send thread's folder scan picks up the file just renamed.
                    new Thread(sendQueue).start();
                    foundDevicesCounter = 0;
                    fileEnded = false;

                }
            }
        }
    };

    /**
     * Sends one ping to the server address and waits for it to exit; exit code 0 means a reply
     * came back. Any exception leaves the result false.
     */
    public boolean IsConnectedToInternet() {

        boolean connected=false;
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 -t 15 "+SERVER_IP_ADDRESS);
            int mExitValue = mIpAddrProcess.waitFor();
            if(mExitValue==0)
            {
                connected = true;
            }

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return connected;
    }


    /**
     * Its arguments are ignored; it always sends the last queued file and records the outcome in
     * lastFileSent for cleanQueue to read.
     */
    class RequestURL extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;
            try {
                // The whole file is sent in the URL path, so its size limits how long the request
                // line gets.
                String newURL = SERVER_URL + ReadFromFile();


                URL url = new URL(newURL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Only code 200 counts as delivered; other codes set FALSE, and an IOException
                // leaves lastFileSent as it was.
                if(conn.getResponseCode() == 200)
                {
                    responseString = "ok";
                    Log.i("URL","Worked!!!!!");
                    lastFileSent = TRUE;

                }
                else
                {
                    Log.e("URL","not Ok response!!!!!");
                    lastFileSent = FALSE;
                    // Server returned HTTP error code.
                }
                conn.disconnect();

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Returns the last queued file's text with each line encoded and followed by %0A. Example: the
     * line "a b" gives "a%20b%0A". A missing file yields an empty string.
     */
    public String ReadFromFile(){

        int tamanhoFila = getQueueSize(filesQueue);
        // Needs at least one queued entry; with size 0 the index would be -1.
        Log.i("MAIS DEBUGG",filesQueue[tamanhoFila-1]);

        String ret = "";

        try {
            final File file = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);
            File queueFile = new File(file, filesQueue[tamanhoFila-1]);
            FileInputStream fileInputStream = new FileInputStream (queueFile);

            if ( fileInputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {

                    URLParamEncoder mURLParamEncoder = new URLParamEncoder();

                    stringBuilder.append(mURLParamEncoder.Encode(receiveString));
                    stringBuilder.append("%0A");
                }

                fileInputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return  ret;
    }

    /**
     * Counts entries before the first empty string. Example: ["x", "y", "", null] gives 2. The
     * array must contain an empty string at or before its end.
     */
    public int getQueueSize(String[] vetor){
        int j=0;
        while(!vetor[j].equals("")){
            j = j+1;
        }
        return j;

    }

    //Used only in order to Debug
    public synchronized void readQueue(String[] vetor){

        int tamanho = getQueueSize(vetor);
        int i;
        for(i = 0; i < tamanho; i++){
            Log.i("FILA", vetor[i]);
        }
    }

    /**
     * Writes the name at the current end and moves the terminator one slot on. Example: ["a", ""]
     * plus "b" gives ["a", "b", ""] and returns 2. A full queue is left unchanged but still
     * returns 31, and the file stays on disk for a later scan.
     */
    public int addFileToQueue(String[] vetor, String fileName){
        Log.i("DEBUG","adicionou");
        int j = getQueueSize(vetor);
        if(j < MAX_QUEUE_SIZE) {
            vetor[j] = fileName;
            vetor[j + 1] = "";
        }
        return j+1;
    }

    // Synchronized: the timer thread and the sends started by a find or a stop share the queue.
    public synchronized int cleanQueue(String[] vetor){

        int tamanho;

        // The folder scan is what fills the queue: any capture file on disk that is not yet queued
        // gets added.
        File sdCard = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);
        File[] files=sdCard.listFiles();

        // listFiles() returns null while the data folder does not exist yet
        if (files != null) {
            for (File inFile : files) {
                // Every other file in the data folder is a finished capture file waiting to be
                // sent; one already queued is not added again.
                if(!inFile.getName().equals(queueListFileName) && !inFile.getName().equals(temporaryFileName)
                        && !Arrays.asList(vetor).subList(0, getQueueSize(vetor)).contains(inFile.getName())){
                    addFileToQueue(vetor,inFile.getName());
                    Log.i("OIOI",inFile.getName());
                }
            }
        }

        // Pings before each upload and stops at the first failed ping or upload. Example: 3
        // queued, the first upload succeeds, the second fails, and 2 is returned.
        for(tamanho = getQueueSize(vetor);tamanho>0&&IsConnectedToInternet();tamanho--){

            Log.i("DEBUG","cleaning queue");
            // Always the last entry: ReadFromFile reads the same slot, and clearing it below
            // shrinks the queue by one for the next round.
            File queueFile = new File(sdCard,vetor[tamanho-1]);

            Log.i("MAIS DEBUGG",vetor[tamanho-1]);

            RequestURL sendRequest = new RequestURL();
            try {
                // Waits for this upload to end, so lastFileSent is its own result. One that threw
                // an exception leaves UNDEFINED or FALSE, which counts as a failure.
                sendRequest.execute().get();
            } catch (InterruptedException e){
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // The value is reset only after a success, so a failed upload's FALSE or an unfinished
            // UNDEFINED both end the loop.
            if(lastFileSent == TRUE) {
                vetor[tamanho - 1] = "";
                queueFile.delete();
                Log.i("DEBUG","Consegui enviar um item da lista!");
                lastFileSent = UNDEFINED;
            }

            else {
                break;
            }

        }
        // Number of files still waiting; 0 once everything was sent.
        return tamanho;
    }

    /**
     * Rewrites queueListFileName with one live queue entry per line; the old file is deleted first
     * so the append starts empty.
     */
    public void passVectorToFile(String[] vetor){

        try {
            final File file = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);

            if (!file.exists()) {
                file.mkdirs();
            }
            File queueListFile = new File (file,queueListFileName);

            if (queueListFile != null){
                queueListFile.delete();
                queueListFile = new File (file,queueListFileName);
            }


            FileWriter writer = new FileWriter(queueListFile, true);

            int tamanho = getQueueSize(vetor);
            int i;
            for(i = 0; i < tamanho; i++){

                writer.append(vetor[i]);
                writer.append("\n");
            }

            writer.flush();
            writer.close();
            Log.i("FILE", "Vetor passado pra FILE!");

        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Loads queueListFileName back into the array, keeping at most 30 lines. Example: 35 lines
     * fill slots 0–29 and slot 30 gets the terminator. An empty line in the file would end the
     * queue early.
     */
    public void passFileToVector(String[] vetor){

        try {
            final File file = new File(Environment.getExternalStorageDirectory(), FILE_ROOT);
            File queueListFile = new File(file, queueListFileName);

            if (queueListFile != null) {

                FileInputStream fileInputStream = new FileInputStream(queueListFile);

                if (fileInputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    int i = 0;

                    while ((receiveString = bufferedReader.readLine()) != null) {


                        if (i < MAX_QUEUE_SIZE) {
                            vetor[i] = receiveString;

                        }
                        i++;
                    }

                    // Terminates the queue right after the last line kept.
                    vetor[Math.min(i, MAX_QUEUE_SIZE)]= "";
                    fileInputStream.close();

                }
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
    }

    /**
     * Percent-encodes the characters listed in isUnsafe so a record line can sit in the request
     * path.
     */
    public class URLParamEncoder {

        public String Encode(String input){

            StringBuilder resultStr = new StringBuilder();
            for (char ch : input.toCharArray()) {
                if (isUnsafe(ch)) {
                    resultStr.append('%');
                    // Two hex digits from the character code. Example: ':' is 58, so 58 / 16 = 3
                    // and 58 % 16 = 10, giving "%3A".
                    resultStr.append(toHex(ch / 16));
                    resultStr.append(toHex(ch % 16));
                } else {
                    resultStr.append(ch);
                }
            }
            return resultStr.toString();
        }

        private char toHex(int ch) {
            // Digits 0–9 map to '0'–'9' and 10–15 to 'A'–'F'; 11 gives 'B'.
            return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
        }

        private boolean isUnsafe(char ch) {
            if (ch > 128 || ch < 0)
                return true;
            // Spaces and URL delimiters are encoded; letters, digits, '.' and '-' pass through, so
            // MAC addresses keep only their colons encoded.
            return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
        }
    }
}
