package com.taldemex.usims.user;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on first use and kept in a file of the app's files dir, so it lasts as long as
 * the install.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    /**
     * It is synchronized so that two first calls in one process cannot write two different ids.
     */
    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            // The file is written only once; every later call and launch reads the same id back.
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // The id is the whole file text, which is 36 characters for a fresh UUID.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unreadable storage fails the call instead of handing out a new id.
            throw new RuntimeException(e);
        }
    }
}
