/*
 * Keeps a list of sticker sets (Product) per account, keyed by the numeric account id parsed from
 * the session, in a static in-memory map backed by one serialized file per account in private app
 * storage. getStickers tries memory, then the file, then builds two default sets; setStickers
 * updates memory and then the file. clear empties only the memory map, so the next getStickers
 * reads the files again.
 */
package com.elvaza.kate.smile;

import android.content.Context;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Product;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import su.ynd.kate81.R;

public abstract class StickerConfig {

	/**
	 * Maps Integer account id to an ArrayList of Product, shared by the whole process.
	 */
	private static HashMap products1 = new HashMap();

	public static ArrayList getStickers(){
		// getMid must return a decimal string, otherwise parseInt throws NumberFormatException.
		Integer mid = Integer.parseInt(KApplication.session.getMid());
		if (products1.containsKey(mid)){
			return (ArrayList) products1.get(mid);
		}
		else{
			ArrayList cache = readCache(mid);
			if (cache!=null){
				products1.put(mid, cache);
				return cache;
			}
			else{
				// Defaults are cached in memory but not written to disk, so stickersDownloaded
				// stays false until setStickers saves a list.
				ArrayList p = makeDefaults();
				products1.put(mid, p);
				return p;
            }
        }
	}

	public static void clear(){
		products1.clear();
	}

	private static ArrayList makeDefaults(){
		ArrayList result = new ArrayList();
		result.add(makeSmileStickers());
		result.add(makeFruitStickers());
		return result;
	}

	public static Product makeSmileStickers(){
		Product b1 = new Product();
		b1.id = SmileKeyboard.STICKERS_SET_SMILES;
		b1.title = KApplication.current.getString(R.string.smiles);
		b1.sticker_ids = SmileKeyboard.STICKERS_SMILES;
		return b1;
	}

	public static Product makeFruitStickers(){
		Product b2 = new Product();
		b2.id = SmileKeyboard.STICKERS_SET_FRUITABLES;
		b2.title = KApplication.current.getString(R.string.stickers_vegetables);
		b2.sticker_ids = SmileKeyboard.STICKERS_FRUITABLES;
		return b2;
	}

	public static void saveCache(ArrayList products, Integer mid){
		ObjectOutputStream fOut = null;
		try {
			// MODE_PRIVATE replaces any earlier file for this account; errors are reported and
			// swallowed, and the stream is closed in finally.
			fOut = new ObjectOutputStream (new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(mid), Context.MODE_PRIVATE)));
			fOut.writeObject(products);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		finally
		{
			Helper.closeStream(fOut);
		}
	}

	public static String getFileName(Integer mid){
		return "stickers-"+mid+".bin";
	}

	public static ArrayList readCache(Integer mid){
		ObjectInputStream fIn = null;
		try {
			fIn = new ObjectInputStream (new BufferedInputStream(KApplication.current.openFileInput(getFileName(mid))));
			return (ArrayList)fIn.readObject();
		} catch (Throwable ex) {
			// A missing file is the normal case before anything was saved and is not reported;
			// every failure returns null so getStickers falls back to defaults.
			if (!(ex instanceof FileNotFoundException)){
				ex.printStackTrace();
				Helper.reportError(ex);
            }
			return null;
		}
		finally
		{
			Helper.closeStream(fIn);
		}
	}

	public static void setStickers(ArrayList products){
		Integer mid = Integer.parseInt(KApplication.session.getMid());
		setStickers(products, mid);
	}

	public static void setStickers(ArrayList products, Integer mid){
		// Memory is updated before the write, so the new list is in use for this process even if
		// saving fails.
		products1.put(mid, products);
		saveCache(products, mid);
	}

	/**
	 * Moves the first set whose id is STICKERS_SET_SMILES to index 0; the loop breaks right after
	 * changing the list.
	 */
	public static void moveSmilesToTop(ArrayList result) {
		for (Product o: (ArrayList<Product>)result){
			if (o.id==SmileKeyboard.STICKERS_SET_SMILES){
				result.remove(o);
				result.add(0, o);
				break;
			}
		}
	}

	/**
	 * Checks only that the cache file for the current account exists, not its contents.
	 */
	public static boolean stickersDownloaded() {
		String FILENAME = StickerConfig.getFileName(Integer.parseInt(KApplication.session.getMid()));
        File f = new File(KApplication.current.getFilesDir(), FILENAME);
        return f.exists();
	}

}
