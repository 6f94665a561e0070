// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

import com.dampcake.bencode.Bencode;

import java.util.Map;

/** A decoded bencoded dictionary, such as a whole .torrent file. */
public class Entry {

    private final Map<String, Object> dictionary;

    Entry(Map<String, Object> dictionary) { this.dictionary = dictionary; }

    public byte[] bencode() { return new Bencode(true).encode(dictionary); }
}
