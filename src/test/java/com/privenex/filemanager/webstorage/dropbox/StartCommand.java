/*
 * run turns each group of the requests property into an Intent through put and hands it to print,
 * which sends the Intent and writes every extra of the answer to standard output. sendAll is also
 * used by WSDropboxServiceTest. It registers a receiver for ANSWER_ACTION and starts one
 * WSDropboxService with every request. It then idles the main looper until each request has an
 * answer or 20 seconds pass.
 */
package com.privenex.filemanager.webstorage.dropbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.privenex.filemanager.webstorage.parcel.FileInfo;
import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage.DataName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localdropbox.DropboxServer;

/**
 * The start command (see README): runs WSDropboxService under Robolectric in the file manager's
 * place. It starts the Dropbox server stand-in on the folder in the property dropbox.folder,
 * builds a request Intent from each REQUEST=... group of the property requests (DataName names
 * without their prefix), starts the service with it, waits for its broadcast and prints the answer.
 * The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    static final String ANSWER_ACTION = "com.privenex.filemanager.webstorage.ANSWER";

    @Test
    public void run() throws Exception {
        // Serves account 1 from the folder, which is target/dropbox unless the property is set.
        DropboxServer server = new DropboxServer(new File(System.getProperty("dropbox.folder", "target/dropbox")), 1, "File manager user");
        server.start();
        try {
            Intent request = null;
            // Each REQUEST=... first prints the Intent built so far. So "REQUEST=1002 PATH=/docs
            // REQUEST=1001" sends two requests, and the second is printed after the loop.
            for (String argument : System.getProperty("requests", "").trim().split("\\s+")) {
                String[] nameValue = argument.split("=", 2);
                if (nameValue[0].equals("REQUEST")) {
                    print(request);
                    request = new Intent();
                }
                // Splitting at the first "=" only keeps any later "=" inside the value.
                put(request, "com.privenex.filemanager.webstorage." + nameValue[0], nameValue[1]);
            }
            print(request);
        } finally {
            server.stop();
        }
    }

    /**
     * Chooses the type by name: REQUEST, ENTRY_NO and names ending in .SERVICE become int, and
     * ISFOLDER and ISDELETE become boolean, where anything but "true" is false. API_KEY becomes a
     * list split at commas, so "a,b" gives [a, b]; the rest stay strings.
     */
    private static void put(Intent request, String name, String value) {
        if (name.equals(DataName.REQUEST) || name.endsWith(".SERVICE") || name.equals(DataName.ENTRY_NO)) {
            request.putExtra(name, Integer.parseInt(value));
        } else if (name.equals(DataName.ISFOLDER) || name.equals(DataName.ISDELETE)) {
            request.putExtra(name, Boolean.parseBoolean(value));
        } else if (name.equals(DataName.API_KEY)) {
            request.putStringArrayListExtra(name, new ArrayList<>(Arrays.asList(value.split(","))));
        } else {
            request.putExtra(name, value);
        }
    }

    private static void print(Intent request) throws InterruptedException {
        if (request == null) {
            return;
        }
        System.out.println("request " + request.getExtras());
        Intent answer = send(request);
        if (answer == null) {
            System.out.println("  no answer");
            return;
        }
        Bundle extras = answer.getExtras();
        for (String name : extras.keySet()) {
            String shortName = name.substring(name.lastIndexOf('.') + 1);
            Object value = extras.get(name);
            // Every List extra is taken to hold FileInfoParcel items.
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    System.out.println("  " + shortName + "[" + i + "] " + describe(((FileInfoParcel) list.get(i)).getFileInfo()));
                }
            } else if (value instanceof FileInfoParcel) {
                System.out.println("  " + shortName + " " + describe(((FileInfoParcel) value).getFileInfo()));
            } else {
                System.out.println("  " + shortName + "=" + value);
            }
        }
    }

    private static String describe(FileInfo info) {
        return "name=" + info.name + " parentPath=" + info.parentPath + " isFolder=" + info.isFolder
                + " size=" + info.size + " updateTime=" + info.updateTime;
    }

    /** Starts the service with the request as the file manager does, and returns its broadcast, or null. */
    static Intent send(Intent request) throws InterruptedException {
        // null means no broadcast came within the wait in sendAll.
        List<Intent> answers = sendAll(request);
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Starts one service with each request in turn, without waiting between them, and returns the broadcasts that came. */
    static List<Intent> sendAll(Intent... requests) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver may add while the waiting loop reads the size.
        List<Intent> answers = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(ANSWER_ACTION), Context.RECEIVER_EXPORTED);
        // One service instance takes every request, with start ids 1, 2 and so on.
        ServiceController<WSDropboxService> service = Robolectric.buildService(WSDropboxService.class).create();
        for (int i = 0; i < requests.length; i++) {
            // Overwrites any FM_PACKAGE and FM_ACTION the caller set, so every answer comes back
            // to this app as ANSWER_ACTION.
            requests[i].putExtra(DataName.FM_PACKAGE, app.getPackageName());
            requests[i].putExtra(DataName.FM_ACTION, ANSWER_ACTION);
            service.withIntent(requests[i]).startCommand(0, i + 1);
        }
        // Idling the main looper delivers pending broadcasts, and the sleep lets other threads
        // run. After 20 seconds fewer answers than requests may return. Answers come in arrival
        // order, not request order.
        for (long end = System.currentTimeMillis() + 20000; answers.size() < requests.length && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Unregistering keeps this call's receiver from collecting answers meant for a later call.
        app.unregisterReceiver(receiver);
        return answers;
    }
}
