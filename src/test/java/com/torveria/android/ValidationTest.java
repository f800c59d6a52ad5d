/*
 * Checks each Validation.validate overload. Null arguments, a zero icon, an interval under 10 and
 * a blank API key all throw, with the messages compared here, and valid arguments pass.
 */
package com.torveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Resources;

import com.torveria.android.example.R;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

	private static void assertMessage(String message, ThrowingRunnable check) {
		// assertThrows fails unless some RuntimeException is thrown, and the message must then
		// match word for word.
		assertEquals(message, assertThrows(RuntimeException.class, check).getMessage());
	}

	@Test
	public void checksThrowWithTheirMessagesAndPassGoodInput() {
		Context context = RuntimeEnvironment.getApplication();
		assertMessage("You must start pushlink enabling exception notification before using this method. Check PushLink.start method exceptionNotification parameter.",
				() -> Validation.validate((ExceptionHandler) null));
		assertMessage("You must start pushlink before using this method. Call PushLink.start", () -> Validation.validate((Context) null));
		assertMessage("Context param can not bet null", () -> Validation.validate(null, R.drawable.icon, 10, "key", true));
		// Icon 0 fails with the Resources lookup exception rather than with a message of
		// Validation's own.
		assertThrows(Resources.NotFoundException.class, () -> Validation.validate(context, 0, 10, "key", true));
		// 10 is the lowest interval accepted; 9 is rejected.
		assertMessage("RequestIntervalInSeconds too low. Should be >= 10", () -> Validation.validate(context, R.drawable.icon, 9, "key", true));
		assertMessage("ApiKey param invalid", () -> Validation.validate(context, R.drawable.icon, 10, "  ", true));

		// Any non-null ExceptionHandler passes, even one built from nulls.
		Validation.validate(new ExceptionHandler(null, null, null, null, null, null));
		Validation.validate(context);
		Validation.validate(context, R.drawable.icon, 10, "key", true);
	}
}
