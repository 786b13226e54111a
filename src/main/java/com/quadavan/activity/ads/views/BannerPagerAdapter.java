/*
 * Serves the campaign's ads to a ViewPager as one ImageView page per ad, in list order. Each
 * page's view is also the pager's key: instantiateItem adds and returns it, isViewFromObject
 * matches it by identity, and destroyItem removes that same view. A tap on a page hands that
 * page's ad to the listener.
 */
package com.quadavan.activity.ads.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.quadavan.activity.ads.bkadlisteners.BKBannerClickListener;
import com.quadavan.activity.ads.pojos.AdInfo;
import com.quadavan.activity.ads.pojos.AdsData;
import com.quadavan.utils.UiUtils;

import java.util.List;

/**
 * One page per ad of the campaign, showing the ad's media; a tap reports that ad.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<AdInfo> ads;
    private final BKBannerClickListener clickListener;

    public BannerPagerAdapter(Context context, AdsData campaign, BKBannerClickListener clickListener) {
        this.context = context;
        // The adapter holds the list the response returns, so the page count follows that list's
        // size.
        this.ads = campaign.getAdResponse().getAds();
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AdInfo ad = ads.get(position);
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setContentDescription(ad.getAdId());
        // A missing or empty media URL leaves a blank page that still takes taps.
        if (ad.getMediaUrl() != null && !ad.getMediaUrl().isEmpty()) {
            UiUtils.loadImageUri(context, ad.getMediaUrl(), page, false);
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is captured per page, so each page reports its own ad no matter which
                // page is showing when the tap comes.
                clickListener.onBannerClicked(ad);
            }
        });
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
