// Stand-in for the Facebook SDK 3 (sign-in service) class com.facebook.widget.UserSettingsFragment: a
// "Log in"/"Log out" button that opens or closes the session given by setSession, or the active one.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;

public class UserSettingsFragment extends Fragment {

	private Session session;
	private Button button;

	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		button = new Button(getActivity());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session current = getSession();
				if (current.isOpened()) {
					current.closeAndClearTokenInformation();
				} else {
					current.open();
				}
				updateButton();
			}
		});
		return button;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateButton();
	}

	private Session getSession() {
		return session != null ? session : Session.getActiveSession();
	}

	private void updateButton() {
		Session current = getSession();
		button.setText(current != null && current.isOpened() ? "Log out" : "Log in");
	}
}
