// Stand-in for Android-Validator's EmailValidator (no registry serves it): accepts a well-formed email address.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;
import android.util.Patterns;

public class EmailValidator {
	public EmailValidator(Context context) {
	}

	public boolean isValid(String value) {
		return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}
}
