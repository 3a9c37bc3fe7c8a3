package com.taldemex.usims;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Blocking download; it must not run on the main thread.
 */
public class FileDownloader {
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Download File
     *
     * @param fileURL  URL of File
     * @param fileSave Save File to  Local Disk
     * @return false when the download failed, leaving a missing or partial file
     */
    public static boolean downloadFile(String fileURL, File fileSave) {
        try {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // The HTTP status is never checked. getInputStream throws IOException for error
            // responses, and that exception is printed and reported as a failed download.
            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(fileSave);
            urlConnection.getContentLength();
            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0;

            // Copies in 1 MB chunks until read returns -1. On an exception the streams stay open
            // and a partial file can remain.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.close();
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
