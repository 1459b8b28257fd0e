/*
 * Runs a looping wave-style loading animation made of four Nodes, each driving one inner view and
 * its container. A Node turns keyframe arrays into a chain of alpha animations for the view and
 * scale animations for the container, and each animation's end listener starts the next one in the
 * chain. init builds all four Nodes once, startAnim binds them to child views found by id, and
 * termAnim sets each Node's stop flag.
 */
package com.velnenor.androidapp.cameraaddon.areffect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.velnenor.androidapp.cameraaddon.arfun.R;

public class WaveProgressBar extends RelativeLayout {

	/**
	 * init fills each slot and startAnim reads indexes 0 to 3, so changing this count means
	 * editing both.
	 */
	private static final int NODE_MAX = 4;

	private Node[] mNodes = new Node[NODE_MAX];
	private boolean mInited = false;

	public static class Node {

		/**
		 * Keyframe times are counted in frames, and each frame lasts this many milliseconds.
		 */
		private static long frame_msec = 33;
		AlphaAnimation[] mAlphaAnims;
		ScaleAnimation[] mScaleAnims;
		int mCurrentScaleAnim = 0;
		int mCurrentAlphaAnim = 0;
		View mView;
		View mContainer;

		boolean mStopFlag = false;

		public static Node create(int[] atime, float[] avalue, int[] stime, float[] svalue) {
			Node result = new Node();
			result.createAnim(atime, avalue, stime, svalue);
			return result;
		}

		/**
		 * Time arrays hold cumulative frame marks, and each value array must be one longer than
		 * its time array, because segment i runs from value[i] to value[i + 1]. For example, atime
		 * {10, 30, 30} gives durations of 330 ms, 660 ms and 0 ms.
		 */
		private void createAnim(int[] atime, float[] avalue, int[] stime, float[] svalue) {
			mScaleAnims = new ScaleAnimation[stime.length];
			mAlphaAnims = new AlphaAnimation[atime.length];

			for (int i = 0; i < atime.length; i++) {
				AlphaAnimation anim = new AlphaAnimation(avalue[i], avalue[i + 1]);
				anim.setAnimationListener(mAlphaAnimListener);
				anim.setInterpolator(new LinearInterpolator());
				anim.setDuration(frame_msec * (atime[i] - (i > 0 ? atime[i - 1] : 0)));
				mAlphaAnims[i] = anim;
			}

			for (int i = 0; i < stime.length; i++) {
				// Scaling is pivoted on the centre of the container, and x and y use the same from
				// and to values.
				ScaleAnimation anim = new ScaleAnimation(svalue[i], svalue[i + 1], svalue[i], svalue[i + 1], Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setAnimationListener(mScaleAnimListener);
				anim.setInterpolator(new LinearInterpolator());
				anim.setDuration(frame_msec * (stime[i] - (i > 0 ? stime[i - 1] : 0)));
				mScaleAnims[i] = anim;
			}
		}

		/**
		 * The scale chain plays on the container and the alpha chain plays on the target view, and
		 * both restart at segment 0 on every call.
		 */
		public void startAnim(View target, View container) {
			mView = target;
			mContainer = container;
			mCurrentScaleAnim = 0;
			mCurrentAlphaAnim = 0;
			mContainer.startAnimation(mScaleAnims[mCurrentScaleAnim]);
			mView.startAnimation(mAlphaAnims[mCurrentAlphaAnim]);
			mStopFlag = false;
		}

		/**
		 * Only the alpha listener reads this flag, so the alpha chain stops once its current
		 * segment ends.
		 */
		public void termAnim() {
			mStopFlag = true;
		}

		private Animation.AnimationListener mScaleAnimListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The modulo wraps the index back to segment 0 after the last one, which makes the
				// chain loop. A zero-length final segment such as 30 to 30 ends at once.
				mCurrentScaleAnim = (mCurrentScaleAnim + 1) % mScaleAnims.length;
				mContainer.startAnimation(mScaleAnims[mCurrentScaleAnim]);
			}
		};

		private Animation.AnimationListener mAlphaAnimListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once the stop flag is set, no next segment is queued and the view keeps the
				// result of the segment that just finished.
				if (!mStopFlag) {
					mCurrentAlphaAnim = (mCurrentAlphaAnim + 1) % mAlphaAnims.length;
					mView.startAnimation(mAlphaAnims[mCurrentAlphaAnim]);
				}
			}
		};
	}

	public WaveProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The delegated constructor has already called init, and the mInited guard turns this second
	 * call into a no-op.
	 */
	public WaveProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public WaveProgressBar(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		if (!mInited) {
			mNodes[0] = Node.create(new int[] { 10, 30, 30 },
					new float[] { 0, 1, 0, 0 }, new int[] { 7, 25, 30 },
					new float[] { 0, 1.1f, 0, 0 });
			mNodes[1] = Node.create(new int[] { 10, 30, 30 },
					new float[] { 0, 1, 0, 0 }, new int[] { 7, 25, 30 },
					new float[] { 0, 1.1f, 0, 0 });
			mNodes[2] = Node.create(new int[] { 5, 30, 30 },
					new float[] { 0, 1, 0, 0 }, new int[] { 30, 30, 30 },
					new float[] { 0.4f, 1.9f, 1.9f, 1.9f });
			mNodes[3] = Node.create(new int[] { 5, 30, 30 },
					new float[] { 0, 1, 0, 0 }, new int[] { 30, 30, 30 },
					new float[] { 0, 3, 3, 3 });
			mInited = true;
		}
	}

	/**
	 * These ids must be present among this layout's children before this runs; the first view of
	 * each pair gets the fade and the second gets the scale.
	 */
	public void startAnim() {
		mNodes[0].startAnim(findViewById(R.id.load1_1), findViewById(R.id.container1_1));
		mNodes[1].startAnim(findViewById(R.id.load1_2), findViewById(R.id.container1_2));
		mNodes[2].startAnim(findViewById(R.id.load2_1), findViewById(R.id.container2_1));
		mNodes[3].startAnim(findViewById(R.id.load2_2), findViewById(R.id.container2_2));
	}

	public void termAnim() {
		for (Node node : mNodes) {
			node.termAnim();
		}
	}
}
