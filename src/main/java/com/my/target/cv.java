/*
 * Abstract base that keeps a list of dh entries. d appends to it, bf returns a copy and w returns
 * the entries of one type, while subclasses decide what getBannersCount counts.
 */
package com.my.target;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class cv {

    private final ArrayList cK = new ArrayList();

    public void d(ArrayList list) {
        // addAll on a null list throws, so callers must pass a list, even an empty one.
        this.cK.addAll(list);
    }

    public ArrayList bf() {
        return new ArrayList(this.cK);
    }

    public ArrayList w(String str) {
        ArrayList arrayList = new ArrayList();
        Iterator it = this.cK.iterator();
        while (it.hasNext()) {
            dh item = (dh) it.next();
            // str must not be null; the filtered result is a new list in insertion order.
            if (str.equals(item.getType())) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    public abstract int getBannersCount();
}
