package com.pelsabex.autocheck.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;

import app.base.PermissionIdleActivity;
import session.AppSession;
import session.AppSettings;

/**
 * Lock screen shown after idle time; the user either unlocks with the stored password or logs out.
 */
public class IdleLockScreenActivity extends PermissionIdleActivity {

	private Button unlockButton;
	private EditText passwordField;
	private TextView logOutView;

	/**
	 * Sets session flags and closes this screen; every screen then closes as it resumes, and
	 * MainActivity, reading loggedOut, does the actual logout.
	 */
	private void logOut() {
		AppSession.getInstance().logoutReason = "You have logged out";
		AppSession.getInstance().loggedOut = true;
		AppSession.getInstance().finishOnResume = true;
		finish();
	}

	/** Back does not leave the lock screen: only the password or logging out does. */
	@Override
	public void onBackPressed() {
	}

	private void unlock() {
		if (AppSettings.verifyPassword(passwordField.getText().toString())) {
			// Restarts the idle lock and resets the activity timer, so the next lock counts from
			// the unlock.
			startIdleLock();
			onUserActivity();
			finish();
		} else
			AlertDialogs.showOkDialog("Incorrect password.", this, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The idle lock is cancelled before super.onCreate so this screen does not itself trigger
		// another lock.
		cancelIdleLock();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idle_lockscreen);

		// Init Controls
		unlockButton = findViewById(R.id.idlelockscreen_unlock_button);
		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlock();
			}
		});
		passwordField = findViewById(R.id.idlelockscreen_txtPassword);
		logOutView = findViewById(R.id.idlelockscreen_txtLogOut);
		logOutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});
	}

}
