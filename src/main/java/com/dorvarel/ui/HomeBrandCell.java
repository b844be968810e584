/*
 * Shows one brand logo in a grid cell and animates its holder into view. The constructor inflates
 * the cell layout into the cell itself and binds an AGQuery to it. Because of the cast, the
 * context must be an Activity. configureCell loads the brand's logo and clears any running
 * animation, so a reused cell starts still. playFadeInAnimation then fades the holder in and
 * slides it up, with a delay that grows with the cell's position.
 */
package com.dorvarel.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.androidquery.util.Constants;
import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Image;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;

public class HomeBrandCell extends PercentRelativeLayout {
    public static int ANIMATION_TIME = 200;
    private AGQuery aq;
    private ImageView mBrandIV;
    private RelativeLayout mHolder;

    public HomeBrandCell(Context context) {
        this(context, null);
    }

    public HomeBrandCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.item_home_brand, this, true);
        aq = new AGQuery((Activity) context, v);
        // tag the view with its layout id
        setTag(Constants.TAG_LAYOUT, R.layout.item_home_brand);
        mBrandIV = (ImageView) findViewById(R.id.image_logo);
        mHolder = (RelativeLayout) findViewById(R.id.image_logo_holder);
        setClipChildren(true);
    }

    public void configureCell(Brand brand) {
        // A missing "logo" image and an empty 200-sized icon URL both end in image(0) instead of a
        // URL load.
        Image image = brand.getImage("logo");
        String imageURL = null;
        if (image != null) {
            imageURL = image.getIcon(200);
        }
        if (TextUtils.isEmpty(imageURL)) {
            aq.id(R.id.image_logo).image(0);
        } else {
            aq.id(R.id.image_logo).image(imageURL);
        }

        if(mHolder != null) {
            mHolder.clearAnimation();
        }
    }

    public void playFadeInAnimation(int position) {
        final int ani_duration = ANIMATION_TIME;
        AnimationSet aniAnimationSet = new AnimationSet(true);

        // alpha animation
        aniAnimationSet.setStartOffset(position*100);
        AlphaAnimation aniAlpha = new AlphaAnimation(0f, 1f);
        aniAlpha.setRepeatCount(0);
        aniAlpha.setDuration(ani_duration);
        aniAnimationSet.addAnimation(aniAlpha);

        // The slide starts at the holder height minus 30 px below the holder's place, so a 180 px
        // holder starts 150 px down. Before layout the height is 0, which gives -30, so any
        // non-positive value falls back to 150.
        int translateY = 0;
        if(mHolder != null) {
            translateY = mHolder.getHeight()-30;
        }else{
            translateY = 150;
        }
        if(translateY <= 0) translateY = 150;
        TranslateAnimation transAlpha = new TranslateAnimation(0,0, translateY, 0);
        transAlpha.setDuration(ani_duration);
        // Because fill-after is off, the holder rests at its laid-out position when the animation
        // ends.
        transAlpha.setFillAfter(false);
        aniAnimationSet.addAnimation(transAlpha);

        mHolder.startAnimation(aniAnimationSet);
    }
}
