// Stand-in for Android-Validator's ValidatorException (no registry serves it): thrown when a validator
// cannot check a value (no or bad pattern).
package com.throrinstudio.android.common.libs.validator;

public class ValidatorException extends Exception {
	public ValidatorException(String message) {
		super(message);
	}
}
