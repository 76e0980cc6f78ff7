/*
 * Callback that Slider fires once per drag past its threshold.
 */
package it.norbero.ipervoice;

public interface SliderTriggered {
	void onHandleTriggered();
}
