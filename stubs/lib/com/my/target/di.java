// Stand-in for the ad SDK's obfuscated type di: the stat holder of a bz entry.
package com.my.target;

public class di extends Settings2 {

    public static di cw() {
        return new di();
    }
}
