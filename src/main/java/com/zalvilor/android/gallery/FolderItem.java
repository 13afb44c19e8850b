/*
 * Holds plain folder data whose identity is its path alone: name, cover and photos play no part in
 * equals or hashCode, so items with the same path match in sets, maps and list searches.
 */
package com.zalvilor.android.gallery;

import java.util.List;

/**
 * One folder of the gallery: its name, path, cover image and photos.
 * Two folders are equal when their paths are equal.
 */
public class FolderItem {

    public String name;
    public String path;
    public GalleryImage cover;
    public List<GalleryImage> photos;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FolderItem)) {
            return false;
        }
        String otherPath = ((FolderItem) o).path;
        // Two null paths count as equal, and hashCode gives them 0, keeping it consistent with
        // equals.
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
