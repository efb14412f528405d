// Stand-in for the ad SDK's obfuscated type co: an item of a da section.
package com.my.target;

public abstract class co {
}
