// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

/** Ordered from low to high, so compareTo tells which priority wins. */
public enum Priority { IGNORE, NORMAL, TOP_PRIORITY }
