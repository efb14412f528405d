package com.elvaza.kate.music;

public interface AudioFocusHelperInterface {
    /** True when the focus was granted. */
    boolean requestFocus();

    /** True when the focus was given up. */
    boolean abandonFocus();
}
