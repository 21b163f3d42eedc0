package com.mivevex.fanapp.settings.data;

import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.ShippingAddress;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * A response containing information about previous shipping and credit card info used by the fan.
 */
public class SavedPurchasePrefsResponse extends EmptyResponse {
	private ShippingAddress defaultShippingAddress;
	private CreditCard storedCard;

	private SavedPurchasePrefsResponse() { }

	/**
	 * Both getters return the stored objects directly, without copying.
	 */
	public ShippingAddress getDefaultShippingAddress() {
		return defaultShippingAddress;
	}

	public CreditCard getStoredCard() {
		return storedCard;
	}
}
