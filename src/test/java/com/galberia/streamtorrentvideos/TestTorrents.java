package com.galberia.streamtorrentvideos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dampcake.bencode.Bencode;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.TorrentListModule.FileUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Torrents made for the tests: files of random bytes, their .torrent, a seeding session, and the
 * app's saved copy of a torrent.
 */
public final class TestTorrents {
    public static final int PIECE = 16 * 1024;

    /**
     * Writes the data under dir (one file named name, or a folder name with part0.mp4, part1.mp4,
     * ...) and returns the bencoded torrent for it.
     */
    public static byte[] create(File dir, String name, int... sizes) throws Exception {
        Random random = new Random(name.hashCode());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Map<String, Object> info = new TreeMap<>();
        List<Object> files = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            byte[] data = new byte[sizes[i]];
            random.nextBytes(data);
            all.write(data);
            File file = sizes.length == 1 ? new File(dir, name) : new File(dir, name + "/part" + i + ".mp4");
            write(file, data);
            Map<String, Object> entry = new TreeMap<>();
            entry.put("length", sizes[i]);
            entry.put("path", Arrays.asList("part" + i + ".mp4"));
            files.add(entry);
        }
        if (sizes.length == 1) info.put("length", sizes[0]);
        else info.put("files", files);
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int at = 0; at < data.length; at += PIECE) {
            pieces.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, at, Math.min(data.length, at + PIECE))));
        }
        info.put("name", name);
        info.put("piece length", PIECE);
        info.put("pieces", ByteBuffer.wrap(pieces.toByteArray()));
        Map<String, Object> torrent = new TreeMap<>();
        torrent.put("info", info);
        return new Bencode(true).encode(torrent);
    }

    /** A started session with DHT that holds the torrent's data in dir, as a peer to download from. */
    public static SessionManager seed(byte[] torrent, File dir) {
        SessionManager session = new SessionManager();
        session.start();
        session.startDht();
        session.download(TorrentInfo.bdecode(torrent), dir, null, null, null);
        return session;
    }

    /** Saves the torrent as the app does, as <hash>__<millis>.torrent in its external files folder. */
    public static File save(byte[] torrent, long millis) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                TorrentInfo.bdecode(torrent).infoHash().toHex() + "__" + millis + ".torrent");
        write(file, torrent);
        return file;
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileUtils.writeByteArrayToFile(file, data);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
