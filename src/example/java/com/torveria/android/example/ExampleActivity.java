package com.torveria.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.torveria.android.PushLink;

/** The example app: it starts PushLink from its first activity, as the README tells app authors. */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushLink.start(this, R.drawable.icon, "example-api-key", "example-device");
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushLink.setCurrentActivity(this);
	}
}
