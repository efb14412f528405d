/*
 * Holds a row of PhotoPlace items and sums their widths to give the row's total width.
 */
package com.elvaza.kate;

import java.util.ArrayList;

class PhotoRow {
    ArrayList photos=new ArrayList();

    public int getWidth(){
        int width=0;
        for (Object object : photos) {
            PhotoPlace pa = (PhotoPlace)object;
            width = width + pa.width;
        }
        return width;
    }
}
