/*
 * Keeps a named list of co items and sorts incoming bz items into three queues, and is created
 * only through A(name). c picks the queue: dM when bb() is true, otherwise dL when aZ() is true,
 * otherwise dN. cb takes dL items in first-in order, f removes and returns dM items by point, and
 * dN items only have their positions shifted when a co item is inserted through a(co, int). b(da)
 * merges another instance's co list, dL, dM and dh entries, but not its dN.
 */
package com.my.target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class da extends cv {
    private final ArrayList banners = new ArrayList();
    private final ArrayList dL = new ArrayList();
    private final ArrayList dM = new ArrayList();
    private final ArrayList dN = new ArrayList();
    private final String name;
    /**
     * dO defaults to 10 and dP to -1, each kept until u or v changes it.
     */
    private int dO = 10;
    private int dP = -1;

    public static da A(String str) {
        return B(str);
    }

    private static da B(String str) {
        return new da(str);
    }

    private da(String str) {
        this.name = str;
    }

    public String getName() {
        return this.name;
    }

    public void u(int i) {
        this.dO = i;
    }

    public int bY() {
        return this.dO;
    }

    public int bZ() {
        return this.dP;
    }

    public void v(int i) {
        this.dP = i;
    }

    public void g(co item) {
        this.banners.add(item);
    }

    // Inserts at the given index and shifts the positions of the entries in dN that follow it.
    public void a(co item, int position) {
        int itemsCount = this.banners.size();
        // An index outside 0..size inserts nothing and shifts nothing, with no error.
        if (position >= 0 && position <= itemsCount) {
            this.banners.add(position, item);
            Iterator it = this.dN.iterator();
            while (it.hasNext()) {
                bz banner = (bz) it.next();
                int bannerPosition = banner.getPosition();
                // Example: inserting at 2 when dN holds positions 1, 2 and 5 gives 1, 3 and 6, and
                // setPosition also moves any bz linked to each one.
                if (bannerPosition >= position) {
                    banner.setPosition(bannerPosition + 1);
                }
            }
        }
    }

    public List bX() {
        return new ArrayList(this.banners);
    }

    public ArrayList ca() {
        return new ArrayList(this.dM);
    }

    @Override
    public int getBannersCount() {
        return this.banners.size();
    }

    public bz cb() {
        if (this.dL.size() > 0) {
            // Removes from the front, so dL works as a first-in first-out queue; null when empty.
            return (bz) this.dL.remove(0);
        }
        return null;
    }

    public ArrayList f(float point) {
        ArrayList li = new ArrayList();
        Iterator it = this.dM.iterator();
        while (it.hasNext()) {
            bz banner = (bz) it.next();
            // Uses exact float equality, so 0.5f and 0.50001f are different points.
            if (banner.getPoint() == point) {
                li.add(banner);
            }
        }
        if (li.size() > 0) {
            this.dM.removeAll(li);
        }
        return li;
    }

    public void c(bz banner) {
        // bb is checked first, so an item with both flags set goes to dM, never to dL.
        if (banner.bb()) {
            this.dM.add(banner);
        } else if (banner.aZ()) {
            this.dL.add(banner);
        } else {
            this.dN.add(banner);
        }
    }

    public void cc() {
        this.dN.clear();
    }

    public void b(da other) {
        // Items are added after this instance's own, and dN is not merged at all.
        this.banners.addAll(other.banners);
        this.dL.addAll(other.dL);
        this.dM.addAll(other.dM);
        // The other's dh list is copied by bf and then appended through cv.d.
        d(other.bf());
    }

    public boolean cd() {
        // x ^ true is the same as !x, so this is true when dM or dL holds anything; items in dN do
        // not count.
        return (this.dM.isEmpty() ^ true) || (this.dL.isEmpty() ^ true);
    }
}
