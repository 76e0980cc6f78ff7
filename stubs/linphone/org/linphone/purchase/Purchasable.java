/* Stand-in for the SIP library's billing item: an id with a payload and its signature. */
package org.linphone.purchase;

public class Purchasable {
	private final String id;
	private String payload;
	private String payloadSignature;

	public Purchasable(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getPayloadSignature() {
		return payloadSignature;
	}

	public void setPayloadSignature(String payloadSignature) {
		this.payloadSignature = payloadSignature;
	}
}
