/*
 * Holds one item, created only by q from a url string, together with its child items, dh entries,
 * linked companion and many optional settings. The int and float fields start at -1 to mean unset,
 * and the Boolean fields use null for unset, so each one has three states. Position is the one
 * setting shared across objects: a(bz) links another bz, and setPosition passes every change down
 * the chain of linked items. Lists come back in different ways. be and getCompanionBanners return
 * the stored list itself, while bf and r build new lists.
 */
package com.my.target;

import java.util.ArrayList;
import java.util.Iterator;

public class bz {
    private final String url;
    /**
     * Children added by b(bz); be() returns this list itself, so callers can change it.
     */
    private final ArrayList cH = new ArrayList();
    /**
     * dh entries added by a(dh) and read only through the type filter in r.
     */
    private final ArrayList cI = new ArrayList();
    /**
     * Obtained from di.cw() when the object is built and returned as is by bn().
     */
    private final di cJ = di.cw();
    private int id;
    private int position;
    /**
     * Set through s and read through bh.
     */
    private String cM;
    private bz cL;
    private float point;
    private float pointP;
    private int cO;
    private boolean cR;
    private float allowCloseDelay;
    private String ctaText;
    private int cN;
    /**
     * A null Boolean here and in the fields below means the value was never set, which is kept
     * apart from false.
     */
    private Boolean cS;
    private Boolean cT;
    private boolean cQ;
    private Boolean cU;
    private Boolean cV;
    private Boolean cW;
    private Boolean cX;
    private Boolean cY;
    private ArrayList cK;
    private ArrayList companionBanners;

    public static bz q(String s) {
        return new bz(s);
    }

    private bz(String str) {
        // -1 marks id, position, both point fields, cO, cN and the close delay as unset until a
        // setter runs.
        this.id = -1;
        this.position = -1;
        this.cO = -1;
        this.cN = -1;
        this.point = -1.0f;
        this.pointP = -1.0f;
        this.allowCloseDelay = -1.0f;
        this.url = str;
    }

    public boolean aZ() {
        return this.cQ;
    }

    public void m(boolean value) {
        this.cQ = value;
    }

    public int ba() {
        return this.cO;
    }

    public boolean bb() {
        return this.cR;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int i) {
        this.id = i;
    }

    // The linked instance follows this one's position.
    public void a(bz banner) {
        // Passing null clears the link. The position is copied at once, and later setPosition
        // calls on this object carry on through the chain.
        this.cL = banner;
        if (banner != null) {
            banner.setPosition(this.position);
        }
    }

    public bz bc() {
        return this.cL;
    }

    public String getUrl() {
        return this.url;
    }

    public ArrayList be() {
        return this.cH;
    }

    public void a(dh item) {
        this.cI.add(item);
    }

    public ArrayList r(String str) {
        ArrayList arrayList = new ArrayList();
        Iterator it = this.cI.iterator();
        while (it.hasNext()) {
            dh item = (dh) it.next();
            // str must not be null or equals throws; entries keep their insertion order, and an
            // entry whose type is null never matches.
            if (str.equals(item.getType())) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    public ArrayList bf() {
        // Callers get a copy, so changes do not reach cK; null tells them no list was ever set,
        // which differs from an empty list.
        if (this.cK != null) {
            return new ArrayList(this.cK);
        }
        return null;
    }

    public ArrayList getCompanionBanners() {
        return this.companionBanners;
    }

    public void b(ArrayList arrayList) {
        this.companionBanners = arrayList;
    }

    public void c(ArrayList list) {
        // Replaces any earlier list outright, whereas d appends to it.
        this.cK = list;
    }

    public int bg() {
        return this.cN;
    }

    public void f(int value) {
        this.cN = value;
    }

    public float getPoint() {
        return this.point;
    }

    public void setPoint(float point) {
        this.point = point;
    }

    public float getPointP() {
        return this.pointP;
    }

    public void setPointP(float f) {
        this.pointP = f;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int i) {
        // Pushes the value down the chain: if A links to B and B links to C, A.setPosition(3) sets
        // 3 on all three.
        this.position = i;
        bz banner = this.cL;
        if (banner != null) {
            banner.setPosition(i);
        }
    }

    public String bh() {
        return this.cM;
    }

    public void s(String str) {
        this.cM = str;
    }

    public void g(int i) {
        this.cO = i;
    }

    public void o(boolean value) {
        this.cR = value;
    }

    public void b(bz child) {
        this.cH.add(child);
    }

    public void d(ArrayList list) {
        // When nothing is stored yet, the caller's list itself is kept, so later appends change
        // that list. A null argument then leaves cK null, and a null argument is ignored once a
        // list exists.
        if (this.cK == null) {
            this.cK = list;
        } else if (list != null) {
            this.cK.addAll(list);
        }
    }

    public String getCtaText() {
        return this.ctaText;
    }

    public void setCtaText(String str) {
        this.ctaText = str;
    }

    public float getAllowCloseDelay() {
        return this.allowCloseDelay;
    }

    public void setAllowCloseDelay(float f) {
        this.allowCloseDelay = f;
    }

    public Boolean bi() {
        return this.cS;
    }

    public void a(Boolean bool) {
        this.cS = bool;
    }

    public Boolean bj() {
        return this.cT;
    }

    public void b(Boolean bool) {
        this.cT = bool;
    }

    public Boolean bk() {
        return this.cU;
    }

    public void c(Boolean bool) {
        this.cU = bool;
    }

    public Boolean bl() {
        return this.cV;
    }

    public void d(Boolean bool) {
        this.cV = bool;
    }

    public Boolean bm() {
        return this.cW;
    }

    public void e(Boolean bool) {
        this.cW = bool;
    }

    public di bn() {
        return this.cJ;
    }

    public Boolean bo() {
        return this.cX;
    }

    public void f(Boolean bool) {
        this.cX = bool;
    }

    public Boolean bp() {
        return this.cY;
    }

    public void g(Boolean bool) {
        this.cY = bool;
    }
}
