/*
 * Declaration order is the contract: NUM0 to NUM63 have ordinals 0 to 63, equal to their ids,
 * while NUM101 and NUM102 have ordinals 64 and 65. Their names, not their ordinals, carry their
 * numbers, and inserting a constant above NUM63 would shift every id after it.
 */
package com.zalvilor.android.cameralib;

/**
 * The filters of the filter strip. NUM0 ... NUM63 are the numbered colour filters (the number is
 * the filter id that CameraActivity asks for, and they must stay first and in order, see
 * FilterFactory.getFilterTypes); NUM101 is no filter and NUM102 the mirror shader. The constant
 * name is what toString() sends to analytics.
 */
public enum FilterType {
    NUM0, NUM1, NUM2, NUM3, NUM4, NUM5, NUM6, NUM7,
    NUM8, NUM9, NUM10, NUM11, NUM12, NUM13, NUM14, NUM15,
    NUM16, NUM17, NUM18, NUM19, NUM20, NUM21, NUM22, NUM23,
    NUM24, NUM25, NUM26, NUM27, NUM28, NUM29, NUM30, NUM31,
    NUM32, NUM33, NUM34, NUM35, NUM36, NUM37, NUM38, NUM39,
    NUM40, NUM41, NUM42, NUM43, NUM44, NUM45, NUM46, NUM47,
    NUM48, NUM49, NUM50, NUM51, NUM52, NUM53, NUM54, NUM55,
    NUM56, NUM57, NUM58, NUM59, NUM60, NUM61, NUM62, NUM63,
    NUM101, NUM102
}
