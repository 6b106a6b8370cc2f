/*
 * Maps between the enum and its int code. parse does a linear search and falls back to Null for
 * any unknown code, such as 7.
 */
package com.welbelor.mocaa.client;

public enum GetPlayGameServiceType {
	Null(0),
	NotUsing(1),
	UserCanceled(2),
	;

	private final int value;

	GetPlayGameServiceType(int value) {
		this.value = value;
	}

	public int toValue() {
		return value;
	}

	public static GetPlayGameServiceType parse(int value) {
		for (GetPlayGameServiceType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return Null;
	}
}
