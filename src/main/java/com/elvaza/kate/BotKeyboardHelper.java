/*
 * Builds a bot keyboard's button views into a given container from a list of button rows.
 * fillKeyboard walks the rows: a row with several buttons becomes a horizontal strip, a
 * single-button row is added directly, and more than five rows are wrapped in a fixed-height
 * scroll view. Each button is inflated from a layout, styled by its color name and tagged with its
 * BotButton, so one shared click listener can tell which was pressed. Static helpers also pick the
 * keyboard toggle icon for the light or dark theme.
 */
package com.elvaza.kate;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elvaza.kate.api.BotButton;
import com.elvaza.kate.api.BotKeyboard;
import com.elvaza.kate.theme.ThemeColorsHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

public abstract class BotKeyboardHelper {
    /**
     * Does nothing for a keyboard with no rows. Example: six rows, the first holding three
     * buttons, give a 220 dp scroll view whose vertical layout holds a strip of three weighted
     * buttons followed by five more entries.
     */
    public static void fillKeyboard(BotKeyboard keyboard, LinearLayout carousel_ll, Context context, View.OnClickListener listener) {
        if (keyboard.buttons.size() > 0) {
            // Many rows go into a scrollable container
            LinearLayout carousel_ll_2;
            // Up to five rows go straight into carousel_ll; six or more go into a vertical layout
            // inside a 220 dp ScrollView, which takes a single child.
            if (keyboard.buttons.size() > 5) {
                ScrollView sv = getBotButtonsScrollView(context);
                carousel_ll.addView(sv);
                carousel_ll_2 = getBotButtonsLL(context);
                sv.addView(carousel_ll_2);
            } else {
                carousel_ll_2 = carousel_ll;
            }

            for (ArrayList<BotButton> row_buttons : keyboard.buttons) {
                if (row_buttons.size() > 1) {
                    LinearLayout new_ll = getBotButtonsLinearLayout(context);
                    for (BotButton button : row_buttons) {
                        View button_wrapper = getBotButtonsWidget(button, context, listener);
                        // Type 2 params give every button in the strip weight 1 and 2 dp margins,
                        // so the buttons share the row width equally.
                        new_ll.addView(button_wrapper, getLLLayoutParams(2));

                    }
                    // Type 1 params give a strip 2 dp side margins and no vertical margin, because
                    // its buttons already carry 2 dp on every side.
                    carousel_ll_2.addView(new_ll, getLLLayoutParams(1));
                } else {
                    BotButton button = row_buttons.get(0);
                    View button_wrapper = getBotButtonsWidget(button, context, listener);
                    // Type 0 params give a lone button 4 dp side and 2 dp vertical margins, which
                    // lines it up with buttons inside strips: 2 dp strip plus 2 dp button on the
                    // sides, 0 plus 2 vertically.
                    carousel_ll_2.addView(button_wrapper, getLLLayoutParams(0));
                }
            }
        }
    }

    private static View getBotButtonsWidget(BotButton button, Context context, View.OnClickListener listener) {
        // Inflated without a parent, so the layout params passed to addView by fillKeyboard decide
        // its size.
        View fl = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bot_button, null, false);
        fl.findViewById(R.id.fl_button_bg).setBackgroundResource(getBotButtonsBg(button.color));

        Button button_widget = (Button) fl.findViewById(R.id.btn_button);
        button_widget.setTextColor(getBotButtonsTextColor(button.color));
        button_widget.setText(button.action_label);
        // The tag carries the BotButton, so the shared listener can read from the clicked view
        // which button fired.
        button_widget.setTag(button);
        button_widget.setOnClickListener(listener);
        return fl;
    }

    /**
     * Maps the color name to a background. Only "primary" depends on the theme, and any other or
     * null name falls through to the default drawable, because the literal is the receiver of
     * equals.
     */
    private static int getBotButtonsBg(String color) {
        if ("primary".equals(color)) {
            return ThemeColorsHelper.isLightTheme() ? R.drawable.d_primary_bbutton : R.drawable.d_primary_bbutton_dark;
        } else if ("negative".equals(color)) {
            return R.drawable.d_negative_bbutton;
        } else if ("positive".equals(color)) {
            return R.drawable.d_positive_bbutton;
        } else {
            return R.drawable.d_default_bbutton;
        }
    }

    /**
     * Text color pairs with the background from getBotButtonsBg for the same name: white on
     * negative and positive, black on default, and for primary white in a light theme and black in
     * a dark one.
     */
    private static int getBotButtonsTextColor(String color) {
        if ("primary".equals(color)) {
            return ThemeColorsHelper.isLightTheme() ? Color.WHITE : Color.BLACK;
        } else if ("negative".equals(color)) {
            return Color.WHITE;
        } else if ("positive".equals(color)) {
            return Color.WHITE;
        } else {
            return Color.BLACK;
        }
    }

    private static ScrollView getBotButtonsScrollView(Context context) {
        ScrollView scroll = new ScrollView(context);
        LinearLayout.LayoutParams scroll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Helper.getDIP(220));
        scroll.setLayoutParams(scroll_params);
        return scroll;
    }

    private static LinearLayout getBotButtonsLL(Context context) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(ll_params);
        return ll;
    }

    private static LinearLayout getBotButtonsLinearLayout(Context context) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        return ll;
    }

    /**
     * Every variant is full width, wrap height and weight 1; type only picks the margins,
     * converted from dp by Helper.getDIP: 0 for single buttons, 1 for strips, any other value for
     * buttons inside a strip.
     */
    private static LinearLayout.LayoutParams getLLLayoutParams(int type) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (type == 0) {
            params.setMargins(Helper.getDIP(4), Helper.getDIP(2), Helper.getDIP(4), Helper.getDIP(2));
        } else if (type == 1) {
            params.setMargins(Helper.getDIP(2), Helper.getDIP(0), Helper.getDIP(2), Helper.getDIP(0));
        } else {
            params.setMargins(Helper.getDIP(2), Helper.getDIP(2), Helper.getDIP(2), Helper.getDIP(2));
        }
        return params;
    }

    /**
     * true gives the active icon in any theme; false picks the inactive icon for the light or dark
     * theme.
     */
    public static int getImageBotKeyboard(boolean value) {
        if (value) {
            return R.drawable.ic_bot_keyboard_active;
        }
        return ThemeColorsHelper.isLightTheme() ? R.drawable.ic_bot_keyboard : R.drawable.ic_bot_keyboard_dark;
    }

    public static int getImageBotKeyboardActive() {
        return R.drawable.ic_bot_keyboard_active;
    }
}
