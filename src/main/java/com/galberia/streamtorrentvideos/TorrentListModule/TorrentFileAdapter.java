/*
 * Binds a list of TorrentFile entries to list_item_show_files rows, each showing the file name and
 * its size formatted by FileUtils. Rows follow the holder pattern: a row is inflated only when no
 * recycled view is offered, and its two TextViews are cached in the view tag so later binds skip
 * findViewById.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberia.streamtorrentvideos.R;

import java.util.ArrayList;

public class TorrentFileAdapter extends ArrayAdapter<TorrentFile> {
        /**
         * Kept for formatFileSize; it is the same Activity passed to super.
         */
        Context context;
        public TorrentFileAdapter(Activity context, ArrayList<TorrentFile> torrentFiles) {
            super(context, R.layout.list_item_show_files, torrentFiles);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TorrentFile torrentFile = getItem(position);
            ViewHolder viewHolder;

            // No recycled view: inflate with attachToRoot false because the list adds the row
            // itself, then cache the lookups in a holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_item_show_files, parent, false);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_tor_name);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_file_size);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row carries the holder stored when it was inflated above.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Both fields are overwritten on every bind so a recycled row never keeps the previous
            // item's text.
            viewHolder.nameView.setText(torrentFile.getName());
            viewHolder.sizeView.setText(FileUtils.formatFileSize(context, torrentFile.getSize()));
            return convertView;
        }

        private static class ViewHolder {
            TextView nameView;
            TextView sizeView;
        }
    }
