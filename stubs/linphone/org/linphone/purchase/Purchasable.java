/* Stand-in for the SIP library's billing item: an id with a payload and its signature. */
package org.linphone.purchase;

public class Purchasable {
	private final String id;
	// No store here signs a purchase: both stay null.
	private String payload;
	private String payloadSignature;

	public Purchasable(String id) {
		this.id = id;
	}

	public String getPayload() {
		return payload;
	}

	public String getPayloadSignature() {
		return payloadSignature;
	}
}
