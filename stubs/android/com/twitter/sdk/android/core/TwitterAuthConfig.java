// Stand-in for the Twitter kit's app credentials, which are not available here. Plain code with
// the members the app calls.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	private final String mConsumerKey;
	private final String mConsumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}
}
