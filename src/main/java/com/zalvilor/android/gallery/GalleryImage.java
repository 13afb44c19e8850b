/*
 * Holds one image keyed by its path. Because equals and hashCode use only the path,
 * PhotoGridAdapter's set of selected photos and its List.contains and remove calls match a photo
 * by path even when it is a different object.
 */
package com.zalvilor.android.gallery;

/**
 * One photo of the gallery, known by its file path. Two images are equal when their paths are
 * equal.
 */
public class GalleryImage {

    public String path;

    public GalleryImage(String path) {
        this.path = path;
    }

    /**
     * The gallery's loader passes the MediaStore display name and modification date too; nothing
     * reads them, so only the path is kept.
     */
    public GalleryImage(String path, String displayName, long dateModified) {
        this(path);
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
        // A null path equals only another null path, and hashCode maps it to 0 to stay consistent.
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
