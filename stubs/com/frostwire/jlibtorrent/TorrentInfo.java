// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The metadata of a .torrent file: single-file (info/length) or multi-file (info/files). */
public class TorrentInfo {

    private final Map<String, Object> torrent;
    private final String name;
    private final FileStorage files;
    private final long totalSize;
    private final int pieceLength;
    private final byte[] pieceHashes;
    private final Sha1Hash infoHash;

    @SuppressWarnings("unchecked")
    private TorrentInfo(Map<String, Object> torrent) {
        this.torrent = torrent;
        Map<String, Object> info = (Map<String, Object>) torrent.get("info");
        name = text(info.get("name"));
        pieceLength = ((Long) info.get("piece length")).intValue();
        pieceHashes = bytes(info.get("pieces"));
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        if (info.containsKey("files")) {
            for (Object file : (List<Object>) info.get("files")) {
                Map<String, Object> f = (Map<String, Object>) file;
                StringBuilder path = new StringBuilder(name);
                for (Object element : (List<Object>) f.get("path")) {
                    // Path elements are joined as decoded, with no check for empty, "." or ".."
                    // elements, unlike libtorrent, which sanitizes each element before building a
                    // file path.
                    path.append('/').append(text(element));
                }
                paths.add(path.toString());
                sizes.add((Long) f.get("length"));
            }
        } else {
            paths.add(name);
            sizes.add((Long) info.get("length"));
        }
        files = new FileStorage(paths, sizes);
        totalSize = sizes.stream().mapToLong(Long::longValue).sum();
        // The hash covers the info dictionary encoded again from the decoded map, unlike
        // libtorrent, which hashes the info section's original bytes, so the two agree only when
        // re-encoding yields those same bytes.
        infoHash = new Sha1Hash(Sha1Hash.digest(new Bencode(true).encode(info)));
        if (pieceLength <= 0 || pieceHashes.length != 20 * ((totalSize + pieceLength - 1) / pieceLength)) {
            throw new IllegalArgumentException("Piece hashes do not fit the torrent's size");
        }
    }

    /** Throws IllegalArgumentException when data is not a valid torrent. */
    public static TorrentInfo bdecode(byte[] data) {
        try {
            return new TorrentInfo(new Bencode(true).decode(data, Type.DICTIONARY));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a valid torrent", e);
        }
    }

    private static byte[] bytes(Object byteString) {
        ByteBuffer buffer = ((ByteBuffer) byteString).duplicate();
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        return b;
    }

    private static String text(Object byteString) {
        return new String(bytes(byteString), StandardCharsets.UTF_8);
    }

    public String name() { return name; }
    public long totalSize() { return totalSize; }
    public int numFiles() { return files.numFiles(); }
    public FileStorage files() { return files; }
    public Sha1Hash infoHash() { return infoHash; }
    public Entry toEntry() { return new Entry(torrent); }
    public int pieceLength() { return pieceLength; }
    public int numPieces() { return pieceHashes.length / 20; }

    /** Every piece is pieceLength() long except the last, which holds what remains. */
    public int pieceSize(int index) {
        return (int) Math.min(pieceLength, totalSize - (long) index * pieceLength);
    }

    boolean pieceMatches(int index, byte[] data) {
        byte[] expected = Arrays.copyOfRange(pieceHashes, 20 * index, 20 * index + 20);
        return MessageDigest.isEqual(expected, Sha1Hash.digest(data));
    }
}
