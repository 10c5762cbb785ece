/*
 * A plain bean with one getter and setter per field and no logic of its own; the chooser fills it
 * from a File, and the checked ones go to ChooseModule's callback.
 */
package com.ralrelia.choosefile.model;

/**
 * One entry of the chooser's folder list: a file or a folder. sizeHolp is the readable size and
 * pathHolp the path as a file:// URL.
 */
public class Mulu {
    private String name;
    /**
     * Length in bytes for files; the chooser sets 0 for folders.
     */
    private long size;
    private String sizeHolp;
    /**
     * Absolute path; the chooser uses it as the key for checked files and to reopen folders.
     */
    private String path;
    private String pathHolp;
    private String type;
    /**
     * Last-modified time in milliseconds, as File.lastModified gives it.
     */
    private long timestamp;
    /**
     * Drives the row's check mark and is kept in step with the chooser's map of checked paths.
     */
    private boolean checked;
    private boolean directory;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeHolp() {
        return sizeHolp;
    }

    public void setSizeHolp(String sizeHolp) {
        this.sizeHolp = sizeHolp;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathHolp() {
        return pathHolp;
    }

    public void setPathHolp(String pathHolp) {
        this.pathHolp = pathHolp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }
}
