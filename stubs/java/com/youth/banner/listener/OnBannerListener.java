// Stand-in for the youth banner 1.4 OnBannerListener: only the members this app calls; told which page was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
