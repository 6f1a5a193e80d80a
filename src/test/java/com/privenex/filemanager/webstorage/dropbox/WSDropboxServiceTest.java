/*
 * Runs each request code of WSDropboxService against a DropboxServer over a fresh temporary folder
 * and checks both the broadcast answer and the files on disk. startServer gives every test the
 * same fixture: docs/a.txt holding "hello" (5 bytes), docs/sub/b.txt holding "nested file" (11
 * bytes) and a folder named empty. Answers arrive through StartCommand.send by way of answer.
 * answer also checks that the request code is echoed and the response code matches. Throughout,
 * 4000 is success and 4001 failure.
 */
package com.privenex.filemanager.webstorage.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.privenex.filemanager.webstorage.parcel.FileInfo;
import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage.DataName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import localdropbox.DropboxServer;

/** Each job as the file manager runs it: a request Intent to the service, its broadcast answer read back. */
@RunWith(RobolectricTestRunner.class)
public class WSDropboxServiceTest {
    /**
     * Gives each test a fresh folder. The server keeps versions in dropbox.revs beside the served
     * folder, so those are removed with it too.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File dropbox;
    private DropboxServer server;

    @Before
    public void startServer() throws Exception {
        dropbox = temp.newFolder("dropbox");
        write("docs/a.txt", "hello");
        write("docs/sub/b.txt", "nested file");
        new File(dropbox, "empty").mkdir();
        // Account id 4242 comes back as the login id "4242".
        server = new DropboxServer(dropbox, 4242, "Tester");
        server.start();
    }

    @After
    public void stopServer() {
        // Releases port 443, which the next test's server binds again.
        server.stop();
    }

    private void write(String path, String content) throws Exception {
        File file = new File(dropbox, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Intent request(int code, String path) {
        Intent request = new Intent();
        request.putExtra(DataName.REQUEST, code);
        request.putExtra(DataName.AUTHTOKEN1, "token");
        request.putExtra(DataName.AUTHTOKEN2, "secret");
        request.putExtra(DataName.PATH, path);
        return request;
    }

    /**
     * Fails if no broadcast arrives within the 20 second wait of StartCommand, if the answer
     * carries another request code, or if its response code differs.
     */
    private static Intent answer(Intent request, int response) throws Exception {
        Intent answer = StartCommand.send(request);
        assertNotNull("no answer", answer);
        assertEquals(request.getIntExtra(DataName.REQUEST, 0), answer.getIntExtra(DataName.REQUEST, 0));
        assertEquals(response, answer.getIntExtra(DataName.RESPONSE, 0));
        return answer;
    }

    /** Whether this process still holds a handle on the file. */
    private static boolean isOpen(File file) throws Exception {
        String path = file.getCanonicalPath();
        try (DirectoryStream<Path> handles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path handle : handles) {
                try {
                    if (Files.readSymbolicLink(handle).toString().equals(path)) {
                        return true;
                    }
                } catch (IOException e) {
                    // a handle closed while listing
                }
            }
        }
        return false;
    }

    private static FileInfo fileInfo(Intent answer) {
        // A missing FILE_INFO extra makes this throw NullPointerException rather than fail an
        // assertion.
        FileInfoParcel parcel = answer.getParcelableExtra(DataName.FILE_INFO);
        return parcel.getFileInfo();
    }

    @Test
    public void loginSendsAccountIdAndTokens() throws Exception {
        Intent request = new Intent();
        request.putExtra(DataName.REQUEST, 1000);
        Intent answer = answer(request, 4000);
        assertEquals("4242", answer.getStringExtra(DataName.LOGINID));
        assertNotNull(answer.getStringExtra(DataName.AUTHTOKEN1));
        assertNotNull(answer.getStringExtra(DataName.AUTHTOKEN2));
    }

    @Test
    public void logout() throws Exception {
        answer(request(1001, null), 4000);
    }

    @Test
    public void requestsStartedTogetherKeepTheirOwnOperation() throws Exception {
        Intent login = new Intent();
        login.putExtra(DataName.REQUEST, 1000);
        // Both requests start before either answers. The answers are matched by request code
        // because their order is not fixed.
        List<Intent> answers = StartCommand.sendAll(login, request(1002, "/docs"));
        assertEquals(2, answers.size());
        for (Intent answer : answers) {
            assertEquals(4000, answer.getIntExtra(DataName.RESPONSE, 0));
            if (answer.getIntExtra(DataName.REQUEST, 0) == 1000) {
                assertEquals("4242", answer.getStringExtra(DataName.LOGINID));
            }
        }
    }

    @Test
    public void listsAFolder() throws Exception {
        List<FileInfoParcel> list = answer(request(1002, "/docs"), 4000).getParcelableArrayListExtra(DataName.FILE_LIST);
        // The server lists names in sorted order, so a.txt (5 bytes of "hello") comes before the
        // folder sub.
        assertEquals(2, list.size());
        FileInfo file = list.get(0).getFileInfo();
        FileInfo folder = list.get(1).getFileInfo();
        assertEquals("a.txt", file.name);
        assertEquals("/docs", file.parentPath);
        assertEquals(5, file.size);
        assertFalse(file.isFolder);
        assertEquals("sub", folder.name);
        assertTrue(folder.isFolder);

        // setLength makes a file of 3L << 30 = 3221225472 bytes without writing it, on file
        // systems with sparse files. That size is beyond int range, so it must stay a long all the
        // way into the answer.
        try (RandomAccessFile sparse = new RandomAccessFile(new File(dropbox, "empty/big.bin"), "rw")) {
            sparse.setLength(3L << 30);
        }
        list = answer(request(1002, "/empty"), 4000).getParcelableArrayListExtra(DataName.FILE_LIST);
        assertEquals(3L << 30, list.get(0).getFileInfo().size);
    }

    @Test
    public void listAnswersFailureWithoutTokensOrForAMissingPath() throws Exception {
        // Without AUTHTOKEN1 and AUTHTOKEN2 the listing fails, and a path the server lacks answers
        // 4001 as well.
        Intent noTokens = new Intent();
        noTokens.putExtra(DataName.REQUEST, 1002);
        noTokens.putExtra(DataName.PATH, "/docs");
        answer(noTokens, 4001);
        answer(request(1002, "/missing"), 4001);
    }

    @Test
    public void createsAFolder() throws Exception {
        Intent request = request(1003, "/docs");
        // Here PATH is the parent and PATH2 only the new folder's name.
        request.putExtra(DataName.PATH2, "new");
        FileInfo info = fileInfo(answer(request, 4000));
        assertTrue(new File(dropbox, "docs/new").isDirectory());
        assertEquals("new", info.name);
        assertEquals("/docs", info.parentPath);
        assertTrue(info.isFolder);
    }

    @Test
    public void deletes() throws Exception {
        Intent request = request(1004, "/docs");
        // ISFOLDER true on /docs removes the whole tree, including sub and b.txt.
        request.putExtra(DataName.ISFOLDER, true);
        answer(request, 4000);
        assertFalse(new File(dropbox, "docs").exists());
    }

    @Test
    public void downloads() throws Exception {
        File local = new File(temp.getRoot(), "local.txt");
        Intent request = request(1005, "/docs/sub/b.txt");
        request.putExtra(DataName.FILE_PATH, local.getPath());
        answer(request, 4000);
        assertEquals("nested file", read(local));

        // Reuses the local file from the first download. After this failed download, no descriptor
        // may still point at it.
        request = request(1005, "/missing.txt");
        request.putExtra(DataName.FILE_PATH, local.getPath());
        answer(request, 4001);
        assertFalse(isOpen(local));
    }

    @Test
    public void uploads() throws Exception {
        File local = temp.newFile("up.txt");
        Files.write(local.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
        Intent request = request(1006, "/docs");
        // PATH is the target folder, and the name on the server is the local file's name, up.txt.
        // 8 is the byte length of "uploaded".
        request.putExtra(DataName.FILE_PATH, local.getPath());
        FileInfo info = fileInfo(answer(request, 4000));
        assertEquals("uploaded", read(new File(dropbox, "docs/up.txt")));
        assertEquals("up.txt", info.name);
        assertEquals("/docs", info.parentPath);
        assertEquals(8, info.size);
        assertFalse(isOpen(local));
    }

    @Test
    public void uploadOverTheLimitAnswers4006() throws Exception {
        File large = temp.newFile("large.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            // 150 × 1024 × 1024 + 1 = 157286401 bytes, one over the limit the answer reports as
            // LIMIT_SIZE "150"; nothing may reach the server.
            sparse.setLength(150L * 1024 * 1024 + 1);
        }
        Intent request = request(1006, "/");
        request.putExtra(DataName.FILE_PATH, large.getPath());
        assertEquals("150", answer(request, 4006).getStringExtra(DataName.LIMIT_SIZE));
        assertFalse(new File(dropbox, "large.bin").exists());
    }

    @Test
    public void renames() throws Exception {
        Intent request = request(1007, "/docs/a.txt");
        // For a rename, PATH2 is the full new path, not just a name as in createsAFolder.
        request.putExtra(DataName.PATH2, "/docs/renamed.txt");
        answer(request, 4000);
        assertEquals("hello", read(new File(dropbox, "docs/renamed.txt")));
        assertFalse(new File(dropbox, "docs/a.txt").exists());
    }

    @Test
    public void copies() throws Exception {
        Intent request = request(1014, "/docs/sub");
        request.putExtra(DataName.PATH2, "/empty/copy");
        // Copying a folder copies its contents and leaves the source in place; the answer
        // describes the copy.
        FileInfo info = fileInfo(answer(request, 4000));
        assertEquals("nested file", read(new File(dropbox, "empty/copy/b.txt")));
        assertTrue(new File(dropbox, "docs/sub/b.txt").exists());
        assertEquals("copy", info.name);
        assertEquals("/empty", info.parentPath);
        assertTrue(info.isFolder);
    }

    @Test
    public void moves() throws Exception {
        Intent request = request(1015, "/docs/a.txt");
        request.putExtra(DataName.PATH2, "/moved.txt");
        FileInfo info = fileInfo(answer(request, 4000));
        assertEquals("hello", read(new File(dropbox, "moved.txt")));
        assertFalse(new File(dropbox, "docs/a.txt").exists());
        assertEquals("moved.txt", info.name);
        // An entry directly under the root has "/" as its parent path.
        assertEquals("/", info.parentPath);
    }

    @Test
    public void isEmptyAnswersSuccessOnlyForAnEmptyFolder() throws Exception {
        // Succeeds only for a folder with no entries; /docs holds a.txt and sub.
        answer(request(1009, "/empty"), 4000);
        answer(request(1009, "/docs"), 4001);
    }

    @Test
    public void propertiesOfANestedFolderAndOfAFile() throws Exception {
        Intent request = request(1010, "/docs");
        request.putExtra(DataName.ENTRY_NO, 3);
        Intent answer = answer(request, 4000);
        // Counts are recursive: one folder (sub), two files (a.txt and sub/b.txt) and 5 + 11 = 16
        // bytes.
        assertEquals(1, answer.getIntExtra(DataName.FOLDER_COUNT, -1));
        assertEquals(2, answer.getIntExtra(DataName.FILE_COUNT, -1));
        assertEquals(16, answer.getLongExtra(DataName.SIZE, -1));
        assertEquals(3, answer.getIntExtra(DataName.ENTRY_NO, -1));

        // For a file, the size is its own 11 bytes of "nested file".
        assertEquals(11, answer(request(1010, "/docs/sub/b.txt"), 4000).getLongExtra(DataName.SIZE, -1));
    }

    @Test
    public void uploadCancelDeletesTheFile() throws Exception {
        Intent request = request(1012, "/docs/a.txt");
        // With ISDELETE true, the file of the cancelled upload is removed.
        request.putExtra(DataName.ISDELETE, true);
        answer(request, 4000);
        assertFalse(new File(dropbox, "docs/a.txt").exists());
    }

    @Test
    public void uploadCancelRollsBackToTheRevisionBefore() throws Exception {
        File local = temp.newFile("a.txt");
        // Uploading a.txt over docs/a.txt makes the server keep "hello" as version 0 and "second"
        // as version 1.
        Files.write(local.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        Intent upload = request(1006, "/docs");
        upload.putExtra(DataName.FILE_PATH, local.getPath());
        answer(upload, 4000);
        assertEquals("second", read(new File(dropbox, "docs/a.txt")));

        // Without ISDELETE, 1012 puts back the version before the newest, here "hello".
        answer(request(1012, "/docs/a.txt"), 4000);
        assertEquals("hello", read(new File(dropbox, "docs/a.txt")));

        // Calls the operation directly with the tokens the requests carry. sub/b.txt was never
        // replaced, so the server lists a single revision and there is none older to restore.
        DropboxServiceOperationSecond operation = new DropboxServiceOperationSecond(RuntimeEnvironment.getApplication());
        operation.setAuthToken("token", "secret");
        assertEquals(4001, operation.restore("/docs/sub/b.txt"));
    }

    @Test
    public void unknownRequestAndMissingIntentAnswerFailure() throws Exception {
        answer(request(1099, "/docs"), 4001);

        // StartCommand.send puts extras into each request, so it cannot carry a null Intent; the
        // service is started directly instead.
        Robolectric.buildService(WSDropboxService.class).create().get().onStartCommand(null, 0, 1);
        // Runs the work the start left queued on the main looper before the recorded broadcasts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(-1, answer.getIntExtra(DataName.REQUEST, 0));
        assertEquals(4001, answer.getIntExtra(DataName.RESPONSE, 0));
    }
}
