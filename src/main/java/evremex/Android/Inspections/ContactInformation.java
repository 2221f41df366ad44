/*
 * Shows the name, status and two phone numbers of a tenant loaded by the id in the intent extras.
 * While the screen is in front, a logout broadcast closes it. If the extras cannot be read or the
 * tenant cannot be loaded, the failure is logged and shown in an alert, and the fields are left
 * unfilled.
 */
package evremex.Android.Inspections;

import DataClasses.Tenant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows one contact of an inspection: extras "contactId" and "contactType" (Long; 1 = tenant, the
 * only type) give the tenant whose name, status and phone numbers are shown.
 */
public class ContactInformation extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.ContactInformation";

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_information);

		Toolbar toolbar = findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		try {
			Long contactId = (Long) getIntent().getSerializableExtra("contactId");
			Long contactType = (Long) getIntent().getSerializableExtra("contactType");
			// The equals call is also false when the type extra is null, so a missing id or a
			// missing type both count as an invalid contact.
			if (contactId == null || !Long.valueOf(1L).equals(contactType)) {
				throw new Exception("Invalid contact");
			}

			Tenant tenant = new Tenant(contactId);
			((TextView) findViewById(R.id.lblContactNameValue)).setText(tenant.getTenantName());
			((TextView) findViewById(R.id.lblContactStatusValue)).setText(tenant.getTenantStatus());
			((TextView) findViewById(R.id.lblPrimaryPhoneValue)).setText(tenant.getPhoneNumber1());
			((TextView) findViewById(R.id.lblSecondaryPhoneValue)).setText(tenant.getPhoneNumber2());
		} catch (Exception e) {
			String msg = "Unable to load the contact: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(this, msg, true);
		}
	}

	/** A logout closes the contact with the screens below it. */
	@Override
	protected void onResume() {
		// The receiver is registered on resume and unregistered on pause, so it listens only while
		// the screen is in front. The two calls must stay paired, because unregisterReceiver
		// throws for a receiver that is not registered.
		registerReceiver(mBroadcastReceiver, new IntentFilter("evremex.Android.Inspections.Logout"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
}
