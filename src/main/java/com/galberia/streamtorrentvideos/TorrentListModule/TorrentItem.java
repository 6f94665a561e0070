/*
 * Mutable record for one saved torrent in the list, plus its list of files. The three compare
 * methods support the sort modes. Date and size put larger values first, so sorting gives newest
 * or biggest first. Title uses plain ascending String order.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import java.util.ArrayList;

public class TorrentItem {

    private String name;
    private String path;
    private String title;
    private String hash;
    private boolean selected;
    private int filesCount;
    private long date;
    private long size;
    /**
     * Public and starts empty; callers fill it.
     */
    public ArrayList<TorrentFile> files=new ArrayList<>();

    public void setFilesCount(int filesCount) {
        this.filesCount = filesCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String absolutePath) {
        this.path=absolutePath;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getFilesCount() {
        return filesCount;
    }

    public long getSize() {
        return size;
    }

    public void setTitle(String name) {
        this.title=name;
    }

    public void setSize(long size) {
        this.size=size;
    }

    public void setDate(long lastModified) {
       this.date=lastModified;
    }

    /**
     * Larger dates sort first: this date 5 against 9 returns 1, so this item goes after.
     */
    public int compareByDate(TorrentItem torreeItem) {

        if(date==torreeItem.date)
            return 0;
        else if(date<torreeItem.date)
            return 1;
        else
            return -1;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Case-sensitive code-point order, so "Zeta" sorts before "alpha". The title must be set.
     */
    public int compareByTitle(TorrentItem o1) {

        return this.title.compareTo(o1.title);

    }

    public void setHash(String hash) {
        this.hash=hash;
    }

    /**
     * Same pattern as compareByDate: bigger sizes sort first, and equal sizes return 0.
     */
    public int compareBySize(TorrentItem o1) {
        if(size==o1.size)
            return 0;
        else if(size<o1.size)
            return 1;
        else
            return -1;
    }

}
