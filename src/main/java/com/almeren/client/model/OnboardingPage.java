/*
 * Holds one onboarding page: ids for the page and for tracking, a title and boxed title colour,
 * description text and a bitmap image. All six are set by the constructor and stay public and
 * mutable.
 */
package com.almeren.client.model;

import android.graphics.Bitmap;

public final class OnboardingPage {
    public OnboardingPage(String pageId, String descriptionText, Bitmap image, String title, Integer titleColor, String trackingId) {
        this.pageId = pageId;
        this.descriptionText = descriptionText;
        this.image = image;
        this.title = title;
        this.titleColor = titleColor;
        this.trackingId = trackingId;
    }

    public String pageId;
    public String title;
    public String descriptionText;
    public Bitmap image;
    public Integer titleColor;
    public String trackingId;
}
