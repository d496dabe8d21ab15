package com.tellaren.gosmartocr_pro.alchemy;

/**
 * Options of a named-entity call: with sentiment set, the service adds each entity's sentiment.
 */
public class AlchemyAPI_NamedEntityParams {

	private boolean sentiment;

	public boolean isSentiment() {
		return sentiment;
	}

	public void setSentiment(boolean sentiment) {
		this.sentiment = sentiment;
	}
}
