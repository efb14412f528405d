// Stand-in for the ad SDK's BannerContainer: what a parsed ad response fills.
package com.my.target;

public abstract class BannerContainer {
}
