package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import it.norbero.call2u.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The slider fires once dragged past its trigger point, on each of its sides.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {
	/**
	 * Counts listener calls. It is reset for each new slider.
	 */
	private int triggered;

	/** A slider of the given side, 320 by 200 pixels, its handle 96 pixels square. */
	private Slider slider(String side) {
		Slider slider = new Slider(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.slidingdirection, side).build());
		slider.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		slider.layout(0, 0, 320, 200);
		triggered = 0;
		slider.setOnTriggerListener(new SliderTriggered() {
			public void onHandleTriggered() {
				triggered++;
			}
		});
		return slider;
	}

	@Test
	public void draggingPastTheTriggerPointFiresAndReleaseResets() {
		Slider slider = slider("leftToRight");
		// The trigger point is 0.6 of the width less the handle: 320 * 0.6 - 96 = 96 pixels.
		CallTest.drag(slider, 10, 190, 200, 190, false);
		assertEquals(1, triggered);
		// Redrawing after the trigger must not fire the listener again.
		slider.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
		assertEquals("once per drag, however often it redraws", 1, triggered);
		// This drag starts and ends at 200 and releases, so nothing fires.
		CallTest.drag(slider, 200, 190, 200, 190, true);
		assertEquals(1, triggered);
		// Released, the handle is back at its start: a short drag stays short of the point.
		CallTest.drag(slider, 10, 190, 60, 190, false);
		assertEquals(1, triggered);
		CallTest.drag(slider, 10, 190, 200, 190, false);
		assertEquals("the next drag fires again", 2, triggered);
	}

	@Test
	public void eachSideFiresOnlyInItsOwnDirectionFromItsHandle() {
		Slider slider = slider("leftToRight");
		// y 10 lies above the handle's strip along the bottom edge, where the y 190 drags start.
		CallTest.drag(slider, 10, 10, 300, 10, false);
		assertEquals("outside the handle's strip", 0, triggered);

		slider = slider("rightToLeft");
		// 10 pixels falls short of the 96-pixel point.
		CallTest.drag(slider, 310, 190, 300, 190, false);
		assertEquals(0, triggered);
		CallTest.drag(slider, 310, 190, 20, 190, false);
		assertEquals(1, triggered);

		// The vertical sides need a height the handle strip does not fill: 200 * 0.6 - 96 = 24.
		slider = slider("topToBottom");
		// 10 pixels down falls short of the 24-pixel point.
		CallTest.drag(slider, 10, 10, 10, 20, false);
		assertEquals(0, triggered);
		CallTest.drag(slider, 300, 10, 300, 190, false);
		assertEquals("away from the handle at the left edge", 0, triggered);
		CallTest.drag(slider, 10, 10, 10, 190, false);
		assertEquals(1, triggered);

		slider = slider("bottomToTop");
		// The handle of this side is at the right edge, so a drag at x 10 misses it.
		CallTest.drag(slider, 10, 190, 10, 20, false);
		assertEquals("outside the handle's strip", 0, triggered);
		CallTest.drag(slider, 300, 190, 300, 20, false);
		assertEquals(1, triggered);
	}
}
