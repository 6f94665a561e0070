/*
 * Feeds TorrentItem entries to a RecyclerView, showing each title, file count and formatted size,
 * highlighting selected items, and reporting taps and long presses by adapter position to an
 * OnTorrentClickListener. The list is held by reference, so the owner changes it and then notifies
 * the adapter; selection lives in each TorrentItem and is read at bind time. Labels are built as
 * small HTML strings and turned into styled text by toSpanned.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberia.streamtorrentvideos.R;

import java.util.List;

public class TorrentListAdapter extends RecyclerView.Adapter<TorrentListAdapter.ViewHolder> {

    private OnTorrentClickListener listener;
    private Context context;
    private List<TorrentItem> items;

    public TorrentListAdapter(OnTorrentClickListener listener,Context context, List<TorrentItem> items) {
        this.listener = listener;
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TorrentItem item = items.get(position);
        Log.i("pos"+position,""+item.isSelected());
        // Both branches set a background because rows are recycled: without resetting to the
        // theme's selectableItemBackground, a row last bound to a selected item would keep the
        // highlight.
        if(item.isSelected()){
            holder.parentView.setBackgroundColor(Color.parseColor("#9E9E9E9E"));
        }else{
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,typedValue,true);
            holder.parentView.setBackgroundResource(typedValue.resourceId);
        }

        setLabeledText("Files Count: ",""+item.getFilesCount(),holder.filesCountText);
        setLabeledText("Size: ",FileUtils.formatFileSize(context,item.getSize()),holder.sizeText);
        holder.nameText.setText(item.getTitle());

        // The bound position goes into the tag and is read back by both handlers; it is only as
        // current as the last bind, so list changes need a notify call to refresh it.
        holder.parentView.setTag(position);
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick((int)view.getTag());
            }
        });

        holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick((int)view.getTag());
                // Returning true consumes the long press so the click handler does not fire as
                // well.
                return true;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated unattached; RecyclerView adds the row to the parent itself.
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_hide_tutorial,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        Log.i("icount",""+items.size());
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View parentView;
        TextView nameText;
        TextView sizeText;
        TextView filesCountText;

        /**
         * Views are looked up once per created holder and reused across binds.
         */
        ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_tor_name);
            filesCountText = (TextView) itemView.findViewById(R.id.tv_tor_files_count);
            sizeText = (TextView) itemView.findViewById(R.id.tv_file_size);
            parentView = itemView.findViewById(R.id.parent);
        }
    }

    interface OnTorrentClickListener{
        void onItemLongClick(int pos);
        void onItemClick(int pos);
    }

    /**
     * Bolds the label only, e.g. "Size: " and "2.0 MB" become "<b>Size:  </b> 2.0 MB".
     */
    private void setLabeledText(String title,String data,TextView textView){
        String text = "<b>"+title+" </b> "+data;
        textView.setText(toSpanned(text));
    }

    /**
     * API 24 and above need the flags overload; FROM_HTML_MODE_LEGACY matches the one-argument
     * form used on older devices.
     */
    public static Spanned toSpanned(String strings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(strings,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(strings);
        }
    }
}
