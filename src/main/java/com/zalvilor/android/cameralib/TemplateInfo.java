/*
 * Plain holder with public mutable fields, no checks and no defaults beyond zero, so whoever
 * builds it must set every field.
 */
package com.zalvilor.android.cameralib;

/**
 * One capture template: the picture ratio (ratioWidth:ratioHeight), the grid of rows x columns
 * cells it is split into, and the drawables shown for it in the template picker.
 */
public class TemplateInfo {

    public int rows;
    public int columns;
    public int ratioWidth;
    public int ratioHeight;
    public int iconRes;
    public int selectedIconRes;
}
