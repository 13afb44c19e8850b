package com.zalvilor.android.gallery;

/**
 * One photo of the gallery: its file path, display name and modification date.
 * Two images are equal when their paths are equal.
 */
public class GalleryImage {

    public String path;
    public String displayName;
    public long dateModified;

    public GalleryImage(String path) {
        this.path = path;
    }

    public GalleryImage(String path, String displayName, long dateModified) {
        this.path = path;
        this.displayName = displayName;
        this.dateModified = dateModified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GalleryImage)) {
            return false;
        }
        String otherPath = ((GalleryImage) o).path;
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
