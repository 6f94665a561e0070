/*
 * Checked exception with a fixed message, for failing to create or delete the save directory.
 */
package com.galberia.streamtorrentvideos.Stream.exceptions;

public class DirectoryModifyException extends Exception {

    public DirectoryModifyException() {
        super("Could not create or delete save directory");
    }
}
