/*
 * Exception that carries an integer code alongside its message; throwIfNot throws one when a
 * condition is false.
 */
package com.welbelor.mocaa;

public class CodedException extends Exception{
	private int code;
    public CodedException(int code, String detailMessage) {
    	super(detailMessage);
    	this.code = code;
    }
    
    public static void throwIfNot(boolean condition, int code, String detailMessage) throws CodedException {
    	if (!condition)
    		throw new CodedException(code, detailMessage);
    }
    
    public int getCode(){
    	return this.code;
    }
    
    /**
     * Code 5 with message "bad" gives "code:5, message:bad". toString returns this same text,
     * without the class name.
     */
    @Override
    public String getLocalizedMessage(){
    	return "code:" + this.code + ", message:" + super.getLocalizedMessage();
    }
    
    @Override
    public String toString(){
    	return getLocalizedMessage();
    }
}
