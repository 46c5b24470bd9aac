package com.valnelor.catalogs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.valnelor.catalogs.AppTestRunner;
import com.valnelor.catalogs.TestSupport;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rolling downloaders and the single image download they rest on. */
@RunWith(AppTestRunner.class)
public class DownloadersTest {
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

    /** Pages whose thumbnail files exist, so the downloader counts them without a request. */
    private static ArrayList<Page> pagesOnDisk(int count) throws IOException {
        ArrayList<Page> pages = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            Page page = new Page();
            page.setThumbImagePath(AppContext.mFolderPath + "disk_" + n + ".jpg");
            new File(page.getThumbImagePath()).createNewFile();
            pages.add(page);
        }
        return pages;
    }

    @Test
    public void imageCutShortLeavesNoFile() throws Exception {
        File file = new File(AppContext.mFolderPath + "cut_short.jpg");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    // a chunk of 2048 bytes announced, 100 sent, then the connection drops
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n800\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[100]);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            ImageDownloader downloader = new ImageDownloader();
            downloader.downloadImage(file.getPath(), "http://127.0.0.1:" + server.getLocalPort() + "/page.jpg", downloader.new ImageListener() {
                protected void onSuccess() { mEvents.add("success"); }
                protected void onFailure(String message) { mEvents.add("failure"); }
            });
            TestSupport.waitUntil("the download", () -> !mEvents.isEmpty());
        }
        assertEquals(List.of("failure"), mEvents);
        assertFalse(file.exists());
    }

    @Test
    public void thumbDownloaderKeepsItsOwnIntermediatePoint() throws Exception {
        new ThumbDownloader(pagesOnDisk(4), "");
        ThumbDownloader downloader = new ThumbDownloader(pagesOnDisk(20), "");
        downloader.setListener(downloader.new ThumbDownloaderListener() {
            protected void onIntermediateDownloaded() { mEvents.add("intermediate after " + mEvents.size()); }
            protected void onEachDownload(short count) { mEvents.add("" + count); }
            protected void onFinishDownload() { mEvents.add("finish"); }
        });
        downloader.startRollingDownload();
        TestSupport.waitUntil("the run", () -> mEvents.contains("finish"));
        assertEquals("intermediate after 10", mEvents.get(10));
        assertEquals(22, mEvents.size());
    }

    @Test
    public void documentThumbDownloaderReportsOnTheUiThread() throws Exception {
        Document document = new Document();
        document.setThumbImagePath(pagesOnDisk(1).get(0).getThumbImagePath());
        ArrayList<Document> documents = new ArrayList<>(List.of(document));
        DocumentThumbDownloader downloader = new DocumentThumbDownloader(documents, (short) 1);
        downloader.setListener(new DocumentThumbDownloader.DocumentThumbDownloaderListener() {
            protected void onEachDownload(short count) { mEvents.add(count + " " + onUiThread()); }
            protected void onFinishDownload() { mEvents.add("finish " + onUiThread()); }
        });
        downloader.startRollingDownload();
        TestSupport.waitUntil("the run", () -> mEvents.size() == 2);
        assertEquals(List.of("1 true", "finish true"), mEvents);
    }

    private static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
