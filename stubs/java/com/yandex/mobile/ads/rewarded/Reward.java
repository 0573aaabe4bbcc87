// Stand-in for Yandex Mobile Ads' Reward: the reward of a rewarded ad; none is ever earned.
package com.yandex.mobile.ads.rewarded;

public interface Reward {
}
