// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

/** Placeholder: peers come only from the other started sessions, never from an address. */
public class TcpEndpoint {
}
