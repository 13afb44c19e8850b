/*
 * An ArrayList whose toString wraps every element in double quotes, so two strings print as ["a",
 * "b"] and an empty list prints as [].
 */
package com.zalvilor.android.hicamera;

import java.util.ArrayList;
import java.util.Iterator;

public class CollectedPicPathArrayList<E> extends ArrayList<E> {

    @Override
    public String toString() {
        String resultString = "[]";
        if (!this.isEmpty()) {
            StringBuilder buffer = new StringBuilder(size() * 16);
            buffer.append('[');
            Iterator<E> itr = iterator();
            while (itr.hasNext()) {
                Object e = itr.next();
                // A list that contains itself prints (this Collection) rather than recursing; a
                // null element prints as "null" in quotes.
                if (e != this) {
                    buffer.append("\"" + e + "\"");
                } else {
                    buffer.append("(this Collection)");
                }
                if (itr.hasNext()) {
                    buffer.append(", ");
                }
            }
            resultString = buffer.append(']').toString();
        }
        return resultString;
    }
}
