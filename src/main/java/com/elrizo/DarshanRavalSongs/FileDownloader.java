/*
 * Downloads one URL into one file per intent. Jobs from IntentService run in order on a single
 * worker. Each step goes out as a local broadcast that carries the start intent's extras, so
 * receivers can tell which download it was. fetch does the HTTP work, and onHandleIntent turns its
 * outcome or exception into the final report.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends ReportingService {

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing file is never touched and no DOWNLOADING report is sent.
        if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(report("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", file.getPath() + " already exists"));
            return;
        }
        // DOWNLOADING is sent before connecting, so it also comes before any ERROR caused by the
        // connection.
        send(report("DOWNLOADING", intent));
        try {
            send(report(fetch(intent, file) ? "DOWNLOADED" : "CANCELLED", intent));
        }
        catch(IOException e) {
            send(report("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }

    /**
     * Returns false when the service was destroyed before the transfer ended. A transfer that
     * doesn't end leaves no file behind.
     */
    private boolean fetch(Intent intent, File file) throws IOException {
        // A malformed FROM_URI throws MalformedURLException, an IOException, and ends in an ERROR
        // report.
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getResponseCode opens the connection and waits for the status line.
            int code = connection.getResponseCode();
            // Integer division keeps the whole 2xx range. 206 passes, while 304 gives 3 and is
            // refused.
            if(code / 100 != 2) {
                throw new IOException("HTTP status " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type, trimmed and lower-cased, is compared. "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so list entries must be in lower case.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("unacceptable content type " + type);
            }
            // HttpURLConnection gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            boolean done = false;
            // Both refusals above throw before this point, so an existing file survives them. From
            // here on, an existing file is truncated.
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long bytes = 0;
                // The cancel flag is checked before each read, so a destroyed service stops after
                // at most one more chunk of up to 64 KiB.
                for(int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One broadcast is sent per chunk, and PROGRESS_BYTES is the running total.
                    send(report("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
                done = !cancelled;
            }
            finally {
                // done is still false on cancel and on any exception while copying. The partial
                // file is removed, so with OVERWRITE neither the old file nor the new one remains.
                if(!done) {
                    file.delete();
                }
            }
            return done;
        }
        finally {
            connection.disconnect();
        }
    }
}
