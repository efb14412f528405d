/*
 * Manages a bottom PopupWindow that holds a ViewPager of smile and sticker pages, shown in place
 * of the soft keyboard. init stores the activity, listener and sticker flag and wires the toggle
 * button. The popup and its pager are built lazily on the first show, which calls updatePages to
 * fill them. show hides the soft keyboard and pads the content root by the panel height; hide
 * removes that padding. A touch in a registered field or onKeyDown also hides the panel. destroy
 * clears every reference, after which show returns without doing anything.
 */
package com.elvaza.kate.smile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.elvaza.kate.Helper;
import com.elvaza.kate.RecentStickers;
import com.elvaza.kate.api.Product;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The emoji and sticker panel of an editor, shown in place of the soft keyboard at the bottom of
 * the screen. Pages: the sticker packs in reverse order (so a pack's index counted from the end of
 * StickerConfig's list is its page), recent stickers, recent smiles, the emoji pages.
 */
public class SmileKeyboard {
    public static final int NO_PAGE = -1;
    public static final int STICKERS_SET_SMILES = 1;
    public static final int STICKERS_SET_FRUITABLES = 2;
    /**
     * Both ends are inclusive, so this holds the 28 ids 101 through 128.
     */
    public static final int[] STICKERS_SMILES = range(101, 128);
    /**
     * The 48 ids 1 through 48.
     */
    public static final int[] STICKERS_FRUITABLES = range(1, 48);

    /**
     * Read only when the popup is first built, so it takes effect only if set before the first
     * show.
     */
    public boolean show_stickers_configure = true;

    private Activity activity;
    private SmilePagerAdapter.SmileSelectedListener listener;
    private boolean stickers;
    private PopupWindow window;
    private ViewPager pager;

    /**
     * Inclusive on both ends: range(101, 128) allocates 128 - 101 + 1 = 28 slots. to equal to from
     * - 1 gives an empty array, and a smaller to gives a negative size.
     */
    private static int[] range(int from, int to) {
        int[] ids = new int[to - from + 1];
        for (int i = 0; i < ids.length; ++i)
            ids[i] = from + i;
        return ids;
    }

    public void init(Activity activity, View button, SmilePagerAdapter.SmileSelectedListener listener) {
        init(activity, button, listener, false);
    }

    /**
     * stickers adds the sticker pack pages and the recent-stickers page, and makes the configure
     * button possible; updatePages reads it on every rebuild.
     */
    public void init(Activity activity, View button, SmilePagerAdapter.SmileSelectedListener listener, boolean stickers) {
        this.activity = activity;
        this.listener = listener;
        this.stickers = stickers;
        if (button != null)
            button.setOnClickListener(v -> smileButtonClick());
    }

    /** A touch on the text field brings the soft keyboard back in place of the panel. */
    @SuppressLint("ClickableViewAccessibility")
    public void registerEditText(EditText edit_text) {
        // Returns false in every case so the field's own touch handling still runs after the panel
        // is hidden.
        edit_text.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && isShowing()) {
                hide();
                listener.editTouch();
            }
            return false;
        });
    }

    /**
     * The listener is told before toggling, so it sees the panel state as it was before the click.
     */
    public void smileButtonClick() {
        listener.smileButtonClick();
        toggle();
    }

    public void toggle() {
        if (isShowing())
            hide();
        else
            show();
    }

    /** Hides the panel if shown; true when it was. */
    public boolean onKeyDown() {
        // Lets a caller consume the back key only when the panel was actually open.
        if (!isShowing())
            return false;
        hide();
        return true;
    }

    /** Rebuilds the pages after the sticker packs changed; index is a pack to open, or NO_PAGE. */
    public void updatePages(int index) {
        // Before the first show there is no pager to fill; show builds the pages when it creates
        // one.
        if (pager == null)
            return;
        ArrayList pages = new ArrayList();
        if (stickers) {
            ArrayList products = StickerConfig.getStickers();
            // Reverse loop: with 3 packs, pack 2 lands on page 0, pack 1 on page 1 and pack 0 on
            // page 2.
            for (int i = products.size() - 1; i >= 0; --i) {
                Product p = (Product) products.get(i);
                pages.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.STICKERS, 0, p.sticker_ids, p.title));
            }
            pages.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.STICKERS, 0, RecentStickers.get(), activity.getString(R.string.recent)));
        }
        // recent is the index of the recent-smiles page: the number of sticker pages in front of
        // it (packs plus recent stickers), or 0 without stickers.
        int recent = pages.size();
        pages.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.RECENT_SMILES));
        for (int i = 0; i < SmileHelper.pages.length; ++i)
            pages.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.SMILES, i));
        pager.setAdapter(new SmilePagerAdapter(new WeakReference(activity), new WeakReference(listener), false, pages));
        // Only a page before recent (a pack, or the recent-stickers page) both opens the panel and
        // selects that page; with 3 packs, recent is 4, so indexes 0 to 3 qualify. show is posted
        // to the content view, so it runs on a later pass of the UI loop.
        if (index != NO_PAGE && index < recent) {
            pager.setCurrentItem(index, false);
            activity.findViewById(android.R.id.content).post(this::show);
        } else
            pager.setCurrentItem(SmileHelper.getRecentSmiles(activity).isEmpty() ? recent + 1 : recent, false);
    }

    /**
     * hide runs before the fields are cleared because it needs activity to reset the padding.
     */
    public void destroy() {
        hide();
        window = null;
        pager = null;
        activity = null;
        listener = null;
    }

    private boolean isShowing() {
        return window != null && window.isShowing();
    }

    private void show() {
        if (activity == null || isShowing())
            return;
        View root = activity.findViewById(android.R.id.content);
        // A null window token means the content view is not attached to a window; a PopupWindow
        // cannot be shown then, so the call is skipped.
        if (root.getWindowToken() == null)
            return;
        int height = Helper.getDIP(250);
        // The popup, its pager and the button handlers are created once and reused by every later
        // show.
        if (window == null) {
            View view = activity.getLayoutInflater().inflate(R.layout.smile_keyboard, null);
            pager = view.findViewById(R.id.pager);
            view.findViewById(R.id.btn_backspace).setOnClickListener(v -> listener.backspace());
            View configure = view.findViewById(R.id.btn_stickers_configure);
            configure.setVisibility(stickers && show_stickers_configure ? View.VISIBLE : View.GONE);
            configure.setOnClickListener(v -> {
                hide();
                listener.stickersConfigure();
            });
            // The last argument false makes the popup non-focusable, so the editor keeps focus.
            window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height, false);
            // pager is set at this point, so updatePages fills it instead of returning early.
            updatePages(NO_PAGE);
        }
        Helper.hideKeyboard(activity);
        // Bottom padding equal to the 250dp panel height keeps the content from being covered by
        // the popup.
        root.setPadding(0, 0, 0, height);
        window.showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }

    private void hide() {
        if (!isShowing())
            return;
        window.dismiss();
        // Undoes the bottom padding that show added.
        activity.findViewById(android.R.id.content).setPadding(0, 0, 0, 0);
    }
}
