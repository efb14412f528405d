/*
 * Keeps a most-recent-first list of sticker ids, capped at 30, in a static list. The list is
 * loaded lazily from recent_stickers.bin in the app's files directory and rewritten in full after
 * each add. The file holds consecutive four-byte ints; when it is absent, a fixed list of ten ids
 * is used.
 */
package com.elvaza.kate;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class RecentStickers {
	
	private static ArrayList sticker_ids;
	
	public static int[] get(){
		if (sticker_ids==null){
			sticker_ids=readFromDisk();
		}
		int[] arr=new int[sticker_ids.size()];
		for (int i=0;i<sticker_ids.size();++i)
			arr[i]=(Integer) sticker_ids.get(i);
		return arr;
	}
	
	/**
	 * Throws away the in-memory list and reads the file again.
	 */
	public static void reinit(){
		sticker_ids=readFromDisk();
	}
	
	private static ArrayList readFromDisk() {
		ArrayList arr=new ArrayList();
		try {
			File file = new File(KApplication.current.getFilesDir(), "recent_stickers.bin");
			if (file.exists()){
				DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
				// Reads until the buffered stream reports no bytes left; on any failure the ids
				// read so far are returned.
				while (in.available()>0){
					arr.add(in.readInt());
				}
				} finally {
					in.close();
				}
			}
			else{
				arr.addAll(Arrays.asList(new Integer[]{102,103,101,105,126,107,112,113,110,108}));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		return arr;
	}

	public static void add(int mid){
		try{
			if (sticker_ids==null)
				sticker_ids=readFromDisk();
			// The Integer cast selects remove(Object), so a repeated id moves to the front instead
			// of an element being removed by index; adding 105 to the default list gives 105, 102,
			// 103, 101, 126 and so on.
			sticker_ids.remove((Integer)mid);
			sticker_ids.add(0, mid);
			if (sticker_ids.size()>30)
				sticker_ids.subList(30, sticker_ids.size()).clear();
			saveToDisk();
		}
		catch (Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	private static void saveToDisk() throws IOException {
		DataOutputStream out=new DataOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput("recent_stickers.bin", Context.MODE_PRIVATE),200));
		try {
			for (Object i : sticker_ids)
				out.writeInt((Integer)i);
		} finally {
			out.close();
		}
	}
	
}
