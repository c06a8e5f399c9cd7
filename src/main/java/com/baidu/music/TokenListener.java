package com.baidu.music;

/**
 * Called from DataAcquirer when a request returns error code -905, choosing the method by request
 * type.
 */
public interface TokenListener {

	public void onOrdinaryTokenInvalid ();//用户的ordinary token失效
	
	public void onAccountTokenInvalid();//用户的account token失效
	
	
}
