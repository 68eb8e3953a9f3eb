/*
 * RecyclerView whose flings are capped at 3000 pixels per second on each axis, unless the cap is
 * switched off through setEnableLimitVelocity.
 */
package com.ev.vision.camera.view1;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BannerRecyclerView extends RecyclerView {
	private PageChangeListener pageChangeListener;

	// 是否限制滚动速度
	private static boolean enableLimitVelocity = true;

	public BannerRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置是否要限制滚动速度，默认为true
	 */
	public static void setEnableLimitVelocity(boolean enable) {
		// The field is static, so this switches the cap for every BannerRecyclerView at once.
		enableLimitVelocity = enable;
	}

	@Override
	public final boolean fling(int velocityX, int velocityY) {
		if (enableLimitVelocity) {
			velocityX = clampVelocity(velocityX);
			velocityY = clampVelocity(velocityY);
		}
		return super.fling(velocityX, velocityY);
	}

	/**
	 * Keeps the sign and limits the magnitude: 5000 becomes 3000, -4200 becomes -3000, 0 stays 0.
	 */
	private static int clampVelocity(int velocity) {
		final int maxVelocity = 3000;
		if (velocity > 0) {
			return Math.min(velocity, maxVelocity);
		}
		return Math.max(velocity, -maxVelocity);
	}

	public void setOnPageChangeListener(PageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public interface PageChangeListener {
	}
}
