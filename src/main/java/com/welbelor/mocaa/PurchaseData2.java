/*
 * Parses and builds purchase strings of the form transactionId|purchaseType|gameAccountNo. join
 * writes one; the constructor splits one, copies up to three parts by position into fields, and
 * reads the typed values back from there. Parsing never throws, and any missing or bad part leaves
 * its value at the default.
 */
package com.welbelor.mocaa;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 결제 데이터(transactionId|purchaseType|gameAccountNo) 포맷을 관리하는 클래스.
 */
class PurchaseData2 {

    private String rawData = "";
    private JSONObject fields = new JSONObject();
    private String[] FIELD_NAMES = { "transactionId", "purchaseType", "gameAccountNo" };
    
    // Field Values
    private String purchaseTypeCode = "N";
    private String transactionId = "";
    private int gameAccountNo = 0;

	/**
     * 주어진 문자열이 유효한 PurchaseData 형식인지 확인 후 데이터를 가져온다.
     * @param data '|'로 구분된 결제 데이터
     * */
    public PurchaseData2(String data) {
        // do/while(false) lets each break skip the remaining steps; null or empty input also
        // leaves rawData empty.
        do {
        	// check Empty
        	if (data == null || data.isEmpty()) break;

        	// Set RawData
        	rawData = data;
        	
	        // Split PurchaseData
        	List<String> values = null;
	        try {
		        // The regex [|] matches a literal pipe. Trailing empty parts are dropped, so
		        // "T1|N|" yields two values.
		        values = Arrays.asList(data.split("[|]"));
	        } catch (Exception e) {
	        	values = null;
	        }
	        if (values == null || values.isEmpty() || values.size() == 0) break;

	        try {
		        // Collect Fields
		        String value = null;
		        String fieldName = null;
		        // Parts beyond the third are ignored.
		        for (int i = 0; i < values.size(); i++) {
		        	if (i >= FIELD_NAMES.length) break;
		        	
		        	value = values.get(i);
		        	fieldName = FIELD_NAMES[i];
		        	fields.put(fieldName, StringUtil.nullToEmpty(value));
		        }
		        
		        // Classify Types
		        transactionId = fields.getString(FIELD_NAMES[0]);
		        purchaseTypeCode = fields.getString(FIELD_NAMES[1]);
		        
		        // field : gameAccountNo
		        try {	        		
		        	// A non-numeric part such as "abc" gives 0.
		        	gameAccountNo = Integer.parseInt(fields.getString(FIELD_NAMES[2]));
		        } catch (NumberFormatException e3) {
		        	gameAccountNo = 0;
		        }
	        } catch (Exception e) {
	        	// malformed data: the remaining fields keep their defaults
	        }
        } while (false);
    }
    
    // static method
    static String join(String transactionId, String purchaseType, int gameAccountNo) {
    	if (transactionId == null) return "";
    	
    	// do write rawData
    	return String.format("%s|%s|%d", transactionId, purchaseType, gameAccountNo);
    }
    
    public static PurchaseData2 setData(String data) {
    	return new PurchaseData2(data);
    }
    
    /**
     * Returns the input as given, even when parsing failed.
     */
    public String getData() 			{ return rawData; }
    public int getGameAccountNo() 		{ return gameAccountNo; }
    public String getPurchaseType() 	{
		int purchaseType = 1;
		
		// convert
		switch(purchaseTypeCode) {
    		case "N": 
    			purchaseType = 1;
    			break;
    		case "R":
    			purchaseType = 0;
    			break;
    	}
		
		// return typeName
		return (purchaseType == 0) ? "refund" : "normal";
    }
    public String getTransactionId() 	{ return transactionId; }

}
