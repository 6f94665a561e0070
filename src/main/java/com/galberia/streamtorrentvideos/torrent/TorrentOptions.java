package com.galberia.streamtorrentvideos.torrent;

import android.os.Environment;

import java.io.File;

/**
 * Settings for streaming, built with {@link Builder}. Speeds are in bytes per second, 0 meaning
 * unlimited; a port of -1 lets the session pick one.
 */
public class TorrentOptions {

    public String saveLocation;
    public long bufferSize = 15 * 1024 * 1024;
    public int port = -1;
    public int maxDownloadSpeed = 0;
    public int maxUploadSpeed = 0;
    public int maxConnections = 200;
    public boolean removeFilesAfterStop = false;

    public static class Builder {

        private final TorrentOptions options = new TorrentOptions();

        public Builder setSaveLocation(File saveLocation) {
            options.saveLocation = saveLocation.getPath();
            return this;
        }

        public Builder setBufferSize(long bufferSize) {
            options.bufferSize = bufferSize;
            return this;
        }

        public Builder setPort(int port) {
            options.port = port;
            return this;
        }

        public Builder setMaxDownloadSpeed(int maxDownloadSpeed) {
            options.maxDownloadSpeed = maxDownloadSpeed;
            return this;
        }

        public Builder setMaxUploadSpeed(int maxUploadSpeed) {
            options.maxUploadSpeed = maxUploadSpeed;
            return this;
        }

        public Builder setRemoveFilesAfterStop(boolean removeFilesAfterStop) {
            options.removeFilesAfterStop = removeFilesAfterStop;
            return this;
        }

        /**
         * Without a save location the public Downloads folder is used. Returns the builder's own
         * options object, so a builder serves one build.
         */
        public TorrentOptions build() {
            if (options.saveLocation == null) {
                options.saveLocation = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getPath();
            }
            return options;
        }
    }
}
