/*
 * Wraps a billing response code with an optional message; code 0 counts as success. A null or
 * blank message is stored as null, so toString then prints "IabResult: null".
 */
package com.renralia.joshige.makai.util;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message != null && message.trim().length() != 0) {
        	mMessage = message;
        }
    }
    public int getResponse() {
    	return mResponse;
    }
    public String getMessage() {
    	return mMessage;
    }
    public boolean isSuccess() {
    	return mResponse == 0;
    }
    public boolean isFailure() {
    	return !isSuccess();
    }
    public String toString() {
        return "IabResult: " + getMessage();
    }

}
