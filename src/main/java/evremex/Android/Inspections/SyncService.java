/*
 * Runs a timed, two-way synchronization between the device's local database (`Global.ds`) and the
 * server calls exposed by `SAX`. `DoTimedSync` arms a `Timer` whose task hops to the main-thread
 * `Handler`, checks connectivity and the `SynchronizationMonitor` flag, and then starts a
 * `SyncThread`. That thread runs either the full `DoSyncReST` pipeline or the shorter
 * `AssignInspectionsRest` one. Most steps either upload local changes as XML built with
 * `XmlSerializer`, or ask the server for data that is then merged from `*TEMP` tables into the
 * live tables inside transactions. Between steps, `Global.wipeAction`, `Global.isExit` and
 * `Global.isLogout` are checked so the run can abort with `StopSyncException`. Results go out as
 * package-local broadcasts, a toast, a notification and a sound, and a registered receiver lets
 * other components change the scheduled date, replay the last state, or exclude one inspection
 * from the upload queries.
 */
package evremex.Android.Inspections;

import DataClasses.Asset;
import DataClasses.Building;
import DataClasses.DDProperty;
import DataClasses.DDUnit;
import DataClasses.InspDetail;
import DataClasses.Inspection;
import DataClasses.Observation;
import DataClasses.Owner;
import DataClasses.Property;
import DataClasses.Room;
import DataClasses.Tenant;
import DataClasses.TenantPHAInfo;
import DataClasses.Unit;
import DataClasses.UnitPHAInfo;

import XML.SAX;
import XML.StopSAXException;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlSerializer;

public class SyncService extends Service{
	private static String TAG = SyncService.class.getCanonicalName();

	/**
	 * Fixed notification id. Each sync-result notification posted with it replaces the previous
	 * one rather than adding another entry.
	 */
	private final int SYNC_NOTIFICATION_ID = 1;

	/**
	 * Handed out by `onBind`, so bound clients can call `getService()` and read the public
	 * counters and `syncMonitor` directly.
	 */
	private final SyncBinder syncBinder = new SyncBinder();

	/**
	 * The no-argument `Handler` binds to the looper of the thread that constructs the service,
	 * which Android does on the main thread. Timer and worker callbacks are posted here so that
	 * broadcasts, toasts and rescheduling run on that thread.
	 */
	private Handler handler = new Handler();
	private Timer timer;

	/**
	 * Keys passed to `Global.ds.updateWSRequestDate`, so each dated web-service request keeps its
	 * own last-request timestamp.
	 */
	public enum DatedWSRequestType {
	    GET_INSPECTIONS, GET_INSPECTION_TEMPLATES;

	    /**
	     * Maps each constant to the request name stored with its date. A constant added without a
	     * matching case here would yield an empty string.
	     */
	    public String stringValue() {
	        String result = "";

	        switch (this) {
				case GET_INSPECTIONS:
					result = "GetInspections";
					break;
				case GET_INSPECTION_TEMPLATES:
					result = "GetInspectionTemplates";
					break;
	        }

	        return result;
	    }
	}

	/**
	 * Shared by the timer callback and `SyncThread`. Its test-and-set `setIsSynchronizing(true)`
	 * is what keeps a second sync from starting while one is running.
	 */
	public SynchronizationMonitor syncMonitor;

	/**
	 * Holds the most recent of the SyncStarted, SyncCompleted or Logout actions. The RequestState
	 * receiver branch re-sends it, so a screen that appears mid-run can learn the current state.
	 * It is null until the first of those is sent.
	 */
	private String lastBroadcast;
	/**
	 * Caret-joined property codes asked for by `ValidateProperties`. It matters only for server
	 * versions up to 4.1, where it limits which properties get the new request date.
	 */
	private String propertiesRequested;
	/**
	 * Date in yyyy-MM-dd form passed to `GetInspections` and `GetUnassignedInspections`. It starts
	 * as today and can be replaced through the ScheduledDate broadcast.
	 */
	private String ScheduledDate = "";

	public String getDDPropertyUnitInfoRequestDate;
	/**
	 * Each sync run resets these to the epoch string. Later steps hand them to
	 * `updateWSRequestDate`, `updatePropertyWSRequestDate` and `updateDDPropertyWSRequestDate`.
	 * They are public; within this class they are only reset and read.
	 */
	public String getInspectionsRequestDate;
	public String getPropertyUnitInfoRequestDate;
	public String getInspectionTemplatesRequestDate;

	/**
	 * Per-run counters, zeroed at the start of each run. `SyncThread` turns them into the result
	 * text, notification and sound. `numInspectionsLoaded`, `numPropertiesUpdated` and
	 * `numDDPropertiesUpdated` are the only ones assigned in this class.
	 */
	public int numInspectionsLoaded;
	public int numPropertiesUpdated;
	public int numDDPropertiesUpdated;
	public int numTemplatesSynced;
	public int numInspectionsFinalized;
	public int numInspectionsAssigned;

	/**
	 * Set only when a run succeeds and at least one counter is above zero. Otherwise it keeps the
	 * empty value given at the start of the run.
	 */
	public String syncResultsMessage = "";

	/**
	 * `SyncThread` compares exception messages to this exact text to avoid logging lost-connection
	 * failures as errors. Every connectivity check throws this same string, so changing it in one
	 * place must keep them equal.
	 */
	private String internetConnectionIsNotAvailableMsg;

	/**
	 * Accumulates one " * message" line per failed media or finalized-inspection upload.
	 * `SyncThread` later appends these under "Upload inspections errors:" in
	 * `Global.updateInspectionsReport`.
	 */
	private StringBuilder finalizedInspectionsExceptionsMessages;

	/**
	 * Record which cached rating, responsibility and observation systems were already written into
	 * the current XML document. They are recreated for every inspection in
	 * `CreateLocallyCreatedInspections`, so each document carries each system once.
	 */
	private HashMap<Long, Boolean> writtenRatingSystems;
	private HashMap<Long, Boolean> writtenRespSystems;
	private HashMap<Long, Boolean> writtenObservationSystems;

	/**
	 * Ids excluded from upload queries, set through the receiver. A value of 0 means no exclusion:
	 * most queries add the `<>` test only when the value is above 0.
	 * `CreateLocallyCreatedInspections` always adds `hMy <> finalizedInspToIgnore`, but it also
	 * requires `hMy < 0`, so a 0 there filters nothing.
	 */
	private long newInspToIgnore = 0;
	private long unassignedInspectionToIgnore = 0;
	private long finalizedInspToIgnore = 0;

	/**
	 * The worker for the current or most recent run. A new one is created each time the timer
	 * callback wins the monitor.
	 */
	SyncThread syncThread = null;

	@Override
	public void onCreate(){
		// Marks the next `DoSyncReST` call as the first one, so the `DEBUG_SKIP_SYNC` shortcut can
		// skip exactly one run.
		Global.DEBUG_FIRST_SYNC = true;
		super.onCreate();

		// Defaults the scheduled date to today. The US locale keeps the digits ASCII whatever the
		// device language is.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		ScheduledDate = fmt.format(Calendar.getInstance().getTime());

		syncMonitor = new SynchronizationMonitor();

		IntentFilter filter = new IntentFilter();
		filter.addAction("evremex.Android.Inspections.ScheduledDate");
		filter.addAction("evremex.Android.Inspections.RequestState");
		filter.addAction("evremex.Android.Inspections.IgnoreNewInspection");
		filter.addAction("evremex.Android.Inspections.IgnoreFinalizedInspection");
		filter.addAction("evremex.Android.Inspections.IgnoreUnassignedInspection");
		// From API 33 the flag form exists, and `RECEIVER_NOT_EXPORTED` limits delivery to
		// broadcasts sent by this app. Older releases use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		Log.d(TAG, "Service Created!");

        internetConnectionIsNotAvailableMsg = "Internet connection is not available";

		// Starts empty so the end-of-run report code can read it even before the first upload
		// loop.
		finalizedInspectionsExceptionsMessages = new StringBuilder("");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as when the system restarts a sticky service, schedules nothing. A
		// missing timeToNextSync extra gives 0, so the timer fires at once.
		if(intent != null) {
			long timeToNextSync = intent.getLongExtra("timeToNextSync", 0);
			DoTimedSync(timeToNextSync);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The data store is closed and cleared before anything else, so later code sees no open
		// store.
		if(Global.ds != null){
			Global.ds.Close();
			Global.ds = null;
		}

        // The timer is stopped and the receiver unregistered here, as `onCreate` registered it.
        // Otherwise the timer could post sync runs after the service is gone.
        StopTimer();
		unregisterReceiver(receiver);

		// Any `wipeAction` other than 1 triggers `wipeData` with that value for the current user.
		// A wipe failure is only logged, so destruction still completes.
		if(Global.wipeAction != 1){
			try {
				Common.IO.wipeData(getApplicationContext(), Global.username, Global.wipeAction);
			}
			catch(Exception e){
				Log.e(TAG, "Error erasing data: " + e.getLocalizedMessage());
			}
		}

		Log.d(TAG, "Service Destroyed!");
	}

	/**
	 * `cancel` drops the scheduled task and `purge` clears it from the queue. Nulling the field
	 * lets the next `StopTimer` or `DoTimedSync` see that nothing is pending.
	 */
	private void StopTimer(){
		if(this.timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
			Log.d(TAG, "Timer stopped!");
		}
	}

	private void SendBroadcast(String intentAction){
		// Only the three state actions update `lastBroadcast`, so a RequestState replay reports
		// sync state, not an exit action. A null action sends nothing but is still logged; this
		// happens when RequestState arrives before any state was recorded.
		if(intentAction != null){
			if(intentAction.equals("evremex.Android.Inspections.SyncStarted") || intentAction.equals("evremex.Android.Inspections.SyncCompleted") || intentAction.equals("evremex.Android.Inspections.Logout")){
				lastBroadcast = intentAction;
			}

			Intent intent = new Intent(intentAction);
			// `setPackage` keeps the broadcast inside this app, matching the not-exported receiver
			// registration.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}

		Log.d(TAG, "Broadcast: " + intentAction);
	}

	/**
	 * Convenience overload that always schedules a full sync.
	 */
	public void DoTimedSync(long miliseconds){
		DoTimedSync(miliseconds, false);
	}
	public void DoTimedSync(final long miliseconds, final boolean isPartialSync){
		// Once exit or logout is flagged, no new timer is armed, which ends the rescheduling
		// chain.
		if(Global.isExit || Global.isLogout){
			StopTimer();
			return;
		}

		// Cancels any pending timer first, so at most one scheduled run exists at a time.
		StopTimer();

		timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				// The `TimerTask` runs on the timer's own thread. Posting to `handler` moves the
				// connectivity check, monitor test and thread start onto the main thread.
				handler.post(new Runnable(){
					@Override
					public void run(){
                        Common.Connectivity connectivity = new Common.Connectivity(getApplicationContext());
						if(connectivity.isConnected() == true){
							// `setIsSynchronizing(true)` returns false when a run is already in
							// progress. In that case, as when offline, the same kind of sync is
							// retried after `Global.config.autoSyncTime`, keeping the partial
							// flag.
							if (syncMonitor.setIsSynchronizing(true)){
								SendBroadcast("evremex.Android.Inspections.SyncStarted");
								syncThread = new SyncThread();
								syncThread.setPartialSync(isPartialSync);
								syncThread.start();
							} else {
								DoTimedSync(Global.config.autoSyncTime, isPartialSync);
							}
						}
						else{
							DoTimedSync(Global.config.autoSyncTime, isPartialSync);
						}
					}
				});
			}
		}, miliseconds);
		Log.d(TAG, "Timer started successfully!");
	}

	/**
	 * Partial sync: pushes pending assignments, downloads inspections for `ScheduledDate`, merges
	 * them into the live tables, then loads and merges tenant data for their contacts. It skips
	 * uploads, properties, templates and the other full-sync steps.
	 */
	public void AssignInspectionsRest() throws Exception{
        Common.Connectivity connectivity = new Common.Connectivity(getApplicationContext());
		// Resets the wipe flag to 1, its no-wipe value. Every later check treats any other value,
		// set while a server call runs, as a reason to log out.
		Global.wipeAction = 1;
		// Epoch defaults for the request dates. These methods never send them themselves.
		getInspectionsRequestDate = "1970-01-01 00:00:00";
		getPropertyUnitInfoRequestDate = "1970-01-01 00:00:00";
		getInspectionTemplatesRequestDate = "1970-01-01 00:00:00";
		propertiesRequested = "";
		numInspectionsLoaded = 0;
		numPropertiesUpdated = 0;
		numDDPropertiesUpdated = 0;
		numTemplatesSynced = 0;
		numInspectionsFinalized = 0;
		numInspectionsAssigned = 0;
		syncResultsMessage = "";

        if (!connectivity.isConnected()) {
            throw new Exception(internetConnectionIsNotAvailableMsg);
        }
        try{
            AssignInspections();
        }
        catch(Exception ex){
            throw new Exception("Error assigning inspections: " + ex.getMessage(), ex);
        }

		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			setSyncPropgressMessage(getString(R.string.loading_inspections));
			Log.d(TAG, "SAX.GetInspections(" + ScheduledDate + ") called!");
			// Fills the `InspectionTEMP`, `InspectionDetailTEMP`, `ObservationTEMP` and
			// `InspectionXContactTEMP` rows that the merge below reads, so it must run before that
			// merge.
			SAX.GetInspections(ScheduledDate);
		} catch(StopSAXException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new Exception("Error loading inspections: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before VerifyInspections");
		}

		try{
			// Counted before the merge because it compares `TEMP` rows with the live rows; after
			// the merge those differences are gone.
			int num = (int)getNumOfLoadedInspections();

			Global.ds.BeginTransaction();
			try {

			// Servers older than 4.01 replace every inspection with `Completed = 0`. Newer ones
			// replace only those re-sent in `InspectionTEMP`, leaving other pending local
			// inspections in place.
			if (Global.webVersion.floatValue() < 4.01)
				Global.ds.Delete("Inspection", "Completed = 0");
			else
				Global.ds.Delete("Inspection", "Completed = 0 AND hMy IN(select hMy from InspectionTEMP)");
			// Removes details, observations and contact links orphaned by the inspection delete,
			// so the inserts below can refill them.
			Global.ds.Delete("InspectionDetail", "hInspection NOT IN(select hMy from Inspection)");
			Global.ds.Delete("Observation", "hInspection NOT IN(select hMy from Inspection)");
			Global.ds.Delete(DataStoreHelper.DatabaseTable.INSPECTION_X_CONTACT.getName(), "hInspection NOT IN(select hMy from Inspection)");
			// Inserts only ids not already present, so inspections kept locally (completed or not
			// re-sent) are not duplicated or overwritten.
			Global.ds.ExecuteNonQuery("INSERT INTO Inspection(" + Inspection.getColNameForSQL() +
						") SELECT " + Inspection.getColNameForSQL() + " FROM InspectionTEMP WHERE hMy NOT IN(select hMy from Inspection)");
			// Observations are inserted before `InspectionDetail` on purpose. Their filter skips
			// details already in `InspectionDetail`, which at this point are only the kept ones.
			// If the details were inserted first, every new observation would be filtered out.
			Global.ds.ExecuteNonQuery("INSERT INTO Observation(" + Observation.getColNameForSQL() +
						") SELECT " + Observation.getColNameForSQL() + " FROM ObservationTEMP WHERE hDetail NOT IN(select hMy from InspectionDetail)");
			Global.ds.ExecuteNonQuery("INSERT INTO InspectionDetail(" + InspDetail.getColNameForSQL() +
						") SELECT " + InspDetail.getColNameForSQL() + " FROM InspectionDetailTEMP WHERE hMy NOT IN(select hMy from InspectionDetail)");
			// Contact links are copied only for inspections that have none yet.
			Global.ds.ExecuteNonQuery("INSERT INTO InspectionXContact(hInspection, hContact) SELECT hInspection, hContact FROM InspectionXContactTEMP WHERE hInspection NOT IN(select hInspection from InspectionXContact)");

			Global.ds.SetTransactionSuccessful();
			} finally {
				// `EndTransaction` in `finally` rolls back if any statement threw before
				// `SetTransactionSuccessful`.
				Global.ds.EndTransaction();
			}

			numInspectionsLoaded = num;

	        if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
	            throw new Exception(internetConnectionIsNotAvailableMsg);
	        }
			try
	        {
				// Collects every contact id now referenced by inspections and asks the server for
				// them, which fills `TenantTEMP`.
				GetTenantInfo();
			}
	        catch (StopSAXException ex)
	        {
				throw ex;
			}
	        catch (Exception ex)
	        {
				ex.printStackTrace(System.err);
				throw new Exception("Error getting tenant info inspections: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1) {
				Global.isLogout = true;
			}
			if ((Global.isExit) || (Global.isLogout)) {
				throw new StopSyncException("StopSyncException after GetTenantInfo");
			}
			try
			{
				Global.ds.BeginTransaction();
				// Tenants are replaced by `hMyPerson`: existing rows for re-sent people are
				// deleted, then all `TenantTEMP` rows are inserted.
				Global.ds.Delete("Tenant", "hMyPerson IN (SELECT hMyPerson FROM TenantTEMP)");
				Global.ds.ExecuteNonQuery("INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ");
				Global.ds.SetTransactionSuccessful();
			} catch (Exception ex) {
				throw new Exception("Error Processing Loaded Tenants: " + ex.getMessage(), ex);
			} finally {
				Global.ds.EndTransaction();
			}
		}
		catch (Exception ex){
			throw new Exception("Error sync the assigned Inspections: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Full sync, in order: upload exceptions; create new inspections; push assignments; load
	 * user-defined values; download, verify and merge inspections; then PHA updates, properties,
	 * property security, locally created inspections, due-diligence data, templates with their
	 * rating, responsibility and observation systems, tenants, PHA info and owners. After that it
	 * uploads media and finalized inspections, loads unassigned inspections, and finishes with
	 * table cleanups. Each step is gated by the server version where it applies, and by the stop
	 * and connectivity checks.
	 */
	private void DoSyncReST() throws Exception {
		getInspectionsRequestDate = "1970-01-01 00:00:00";
		getPropertyUnitInfoRequestDate = "1970-01-01 00:00:00";
		getInspectionTemplatesRequestDate = "1970-01-01 00:00:00";
		propertiesRequested = "";
		numInspectionsLoaded = 0;
		numPropertiesUpdated = 0;
		numDDPropertiesUpdated = 0;
		numTemplatesSynced = 0;
		numInspectionsFinalized = 0;
		numInspectionsAssigned = 0;
		syncResultsMessage = "";
		Global.wipeAction = 1;

		// With `DEBUG_SKIP_SYNC` on, only the first run after service creation is skipped; the
		// flag is cleared so later runs proceed.
		if (Global.DEBUG_SKIP_SYNC && Global.DEBUG_FIRST_SYNC) {
			Log.d(TAG, "DEBUG_SKIP_SYNC: True");
			Global.DEBUG_FIRST_SYNC = false;
			return;
		}


		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before UploadExceptions");
		}

		// uploading Exception stack traces
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try
		{
			UploadExceptions();
		}
        catch (Exception ex)
        {
			String message = "Error uploading exceptions: " + ex.getMessage();
			Common.Utils.logException(message, ex);
			Log.e(TAG, message);
			// An exception-upload failure does not stop the sync. The local Exception table is
			// trimmed to its newest 100 rows by `_id`, bounding its growth while uploads keep
			// failing.
			Global.ds.ExecuteNonQuery("DELETE FROM Exception WHERE _id NOT IN (SELECT _id FROM Exception ORDER BY _id DESC LIMIT 100)");
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before CreateInspections");
		}

		// creating New Inspections
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
        try{
			CreateInspections();
		}
		catch(Exception ex){
			throw new Exception("Error creating inspections: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before AssignInspections");
		}

		// assign Inspections
		if(Global.asyncHelper.containsKey("InspectionsToAssign")){
			Global.asyncHelper.get("InspectionsToAssign").clear();
		}
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			AssignInspections();
		}
		catch(Exception ex){
			throw new Exception("Error assigning inspections: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before PopulateUserDefinedValuesTables");
		}

		// loading user defined values
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			setSyncPropgressMessage(getString(R.string.loading_user_defined_values));
			Log.d(TAG, "SAX.GetUserDefinedValues() called!");
			SAX.GetUserDefinedValues();
		}
		catch(StopSAXException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new Exception("Error loading user defined values: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before GetInspections");
		}

		// get Inspections
		if(Global.asyncHelper.containsKey("AssignInspections")){
			Global.asyncHelper.get("AssignInspections").clear();
		}
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			setSyncPropgressMessage(getString(R.string.loading_inspections));
			Log.d(TAG, "SAX.GetInspections(" + ScheduledDate + ") called!");
			SAX.GetInspections(ScheduledDate);
		} catch(StopSAXException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new Exception("Error loading inspections: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before VerifyInspections");
		}

		// verifying inspections with the server
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try
		{
			// Sends the ids of positive-id local inspections not in state 4, before the merge
			// below.
			VerifyInspections();
		}
		catch (Exception ex){
			throw new Exception("Error verifying inspections: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException after VerifyInspections");
		}

		// The same inspection merge as in `AssignInspectionsRest`. Here the transaction is ended
		// in the outer `finally`, which runs on both success and failure.
		try{
			int num = (int)getNumOfLoadedInspections();

			Global.ds.BeginTransaction();
			if (Global.webVersion.floatValue() < 4.01)
				Global.ds.Delete("Inspection", "Completed = 0");
			else
				Global.ds.Delete("Inspection", "Completed = 0 AND hMy IN(select hMy from InspectionTEMP)");
			Global.ds.Delete("InspectionDetail", "hInspection NOT IN(select hMy from Inspection)");
			Global.ds.Delete("Observation", "hInspection NOT IN(select hMy from Inspection)");
			Global.ds.Delete(DataStoreHelper.DatabaseTable.INSPECTION_X_CONTACT.getName(), "hInspection NOT IN(select hMy from Inspection)");

			Global.ds.ExecuteNonQuery("INSERT INTO Inspection(" + Inspection.getColNameForSQL() +
						") SELECT " + Inspection.getColNameForSQL() + " FROM InspectionTEMP WHERE hMy NOT IN(select hMy from Inspection)");
			Global.ds.ExecuteNonQuery("INSERT INTO Observation(" + Observation.getColNameForSQL() +
						") SELECT " + Observation.getColNameForSQL() + " FROM ObservationTEMP WHERE hDetail NOT IN(select hMy from InspectionDetail)");
			Global.ds.ExecuteNonQuery("INSERT INTO InspectionDetail(" + InspDetail.getColNameForSQL() +
						") SELECT " + InspDetail.getColNameForSQL() + " FROM InspectionDetailTEMP WHERE hMy NOT IN(select hMy from InspectionDetail)");
			Global.ds.ExecuteNonQuery("INSERT INTO InspectionXContact(hInspection, hContact) SELECT hInspection, hContact FROM InspectionXContactTEMP WHERE hInspection NOT IN(select hInspection from InspectionXContact)");

			Global.ds.SetTransactionSuccessful();

			numInspectionsLoaded = num;
		}
		catch (Exception ex){
			throw new Exception("Error sync the assigned Inspections: " + ex.getMessage(), ex);
		}
		finally{
			Global.ds.EndTransaction();
		}
		// Stored only after a successful merge, since any failure above throws first.
		Global.ds.updateWSRequestDate(DatedWSRequestType.GET_INSPECTIONS.stringValue(), getInspectionsRequestDate);

		// updating PHAInfo
		if ((Global.webVersion.floatValue() > 4.0) || (Global.webVersion.equals(4.0F))){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before UpdatePHAInfo");
			}

			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				UpdatePHAInfo();
			}
			catch(Exception ex){
				throw new Exception("Error updating PHA Info: " + ex.getMessage(), ex);
			}
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before ValidateProperties");
		}

		// check if properties need to be loaded
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			// Servers after 4.1 send property data without a code list. Older ones get only the
			// codes that `ValidateProperties` finds missing locally.
			if (Global.webVersion.floatValue() > 4.1) {
				Log.d(TAG, "SAX.GetPropertiesInfo() called!");
				setSyncPropgressMessage(getString(R.string.loading_properties));
				SAX.GetPropertiesInfo(getApplicationContext());
			}
			else {
				ValidateProperties();
			}
		}
		catch(StopSAXException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new Exception("Error validating properties: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException after ValidateProperties");
		}

		// update our local DB
		try
		{
	    	// Merge order matters. Whole property trees named in `PropertyTEMP` are deleted first,
	    	// then single buildings, units, assets and rooms sent on their own, and only then are
	    	// all `TEMP` rows inserted. This avoids duplicates when a row arrives both ways.
	    	Global.ds.BeginTransaction();
	    	Global.ds.Delete("Property", "hMy IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Building", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Unit", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Asset", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Room", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Tenant", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			// `UnitPHAInfo` rows with `isChanged` set are neither deleted nor overwritten below.
			// Local edits therefore survive until `UpdatePHAInfo` uploads them.
			Global.ds.Delete("UnitPHAInfo", "isChanged = 0 AND hMy IN (SELECT hMy FROM UnitPHAInfoTEMP)");
			Global.ds.Delete("TenantPHAInfo", "hMyPerson IN (SELECT hMyPerson FROM TenantPHAInfoTEMP)");
			Global.ds.Delete("Building", "hMy IN (SELECT Building.hMy FROM Building INNER JOIN BuildingTEMP ON Building.hMy = BuildingTEMP.hMy)");
			Global.ds.Delete("Unit", "hMy IN (SELECT Unit.hMy FROM Unit INNER JOIN UnitTEMP ON Unit.hMy = UnitTEMP.hMy)");
			Global.ds.Delete("Asset", "Id IN (SELECT Asset.Id FROM Asset INNER JOIN AssetTEMP ON Asset.Id = AssetTEMP.Id)");
			Global.ds.Delete("Room", "Id IN (SELECT Room.Id FROM Room INNER JOIN RoomTEMP ON Room.Id = RoomTEMP.Id)");

			Global.ds.ExecuteNonQuery("INSERT INTO Property(" + Property.getColNameForSQL() + ") SELECT " + Property.getColNameForSQL() + " FROM PropertyTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Building(" + Building.getColNameForSQL() + ") SELECT " + Building.getColNameForSQL() + " FROM BuildingTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Unit(" + Unit.getColNameForSQL() + ") SELECT " + Unit.getColNameForSQL() + " FROM UnitTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Asset(" + Asset.getColNameForSQL() + ") SELECT " + Asset.getColNameForSQL() + " FROM AssetTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Room(" + Room.getColNameForSQL() + ") SELECT " + Room.getColNameForSQL() + " FROM RoomTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ");

			Global.ds.ExecuteNonQuery("INSERT INTO UnitPHAInfo(" + UnitPHAInfo.getColNameForSQL() + ")  SELECT " + UnitPHAInfo.getColNameForSQL() + " FROM UnitPHAInfoTEMP WHERE hMy NOT IN(SELECT hMY FROM UnitPHAInfo WHERE isChanged <> 0)");
			Global.ds.ExecuteNonQuery("INSERT INTO TenantPHAInfo(" + TenantPHAInfo.getColNameForSQL() + ") SELECT " + TenantPHAInfo.getColNameForSQL() + " FROM TenantPHAInfoTEMP ");

			// Marked successful before the count query. That query reads only `TEMP` tables, so a
			// failure there still commits the merge while the step reports an error.
			Global.ds.SetTransactionSuccessful();

			// Counts distinct property ids touched in any property `TEMP` table. For example,
			// property 5 in `PropertyTEMP`, a unit of property 5 and a room of property 9 give 2,
			// because `UNION` removes the repeated 5.
			String query = "SELECT COUNT(hProperty) FROM ";
			query += "( ";
			query += "SELECT DISTINCT hMy hProperty FROM PropertyTEMP ";
			query += "Union ";
			query += "SELECT DISTINCT hProperty hProperty FROM BuildingTEMP ";
			query += "Union ";
			query += "SELECT DISTINCT hProperty hProperty FROM UnitTEMP ";
			query += "Union ";
			query += "SELECT DISTINCT hProperty hProperty FROM AssetTEMP ";
			query += "Union ";
			query += "SELECT DISTINCT hProperty hProperty FROM RoomTEMP ";
			query += ") ";

			numPropertiesUpdated = (int)Global.ds.getLong(query, null);
		}
		catch (Exception ex) {
			throw new Exception("Error clean DB: " + ex.getMessage(), ex);
		} finally {
			Global.ds.EndTransaction();
		}

		// This transaction spans the property-security download and the update block below. It is
		// ended in that block's `finally`, or in the catch here if a step before it throws.
		// `getProperty` therefore runs inside it.
		Global.ds.BeginTransaction();
		try {

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before PropSecurity");
		}
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			// Property security is downloaded only for server version 6.5 or later.
			if ((Global.webVersion.floatValue() > 6.5) || (Global.webVersion.equals(6.5F))){
				Log.d(TAG, "SAX.PropSecurity() called!");
				setSyncPropgressMessage(getString(R.string.downloading_data_for_properties_));
				SAX.GetPropertySecurity();
			}
		}
		catch(StopSAXException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new Exception("Error updating property security: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException after ValidateProperties");
		}

		} catch (Exception ex) {
			Global.ds.EndTransaction();
			throw ex;
		}

		//update the propsecuirty
		try{
			if ((Global.webVersion.floatValue() > 6.5) || (Global.webVersion.equals(6.5F))){
				// If security rows name properties not stored locally, the property request date
				// is reset to the epoch and `getProperty` reloads property data. The MIN query
				// result is only logged.
				String query = "select count(hmy) from propsecurity where hmy not in (select hmy from property)";
				int count = (int)Global.ds.getLong(query, null);
				if(count > 0)
				{
					Global.ds.updatePropertyWSRequestDate("1970-01-01 00:00:00", null);
					query = "SELECT MIN(hMy) FROM propsecurity where hmy not in (select hmy from property)";
					count = (int)Global.ds.getLong(query, null);
					Log.d(TAG, count + "");
					getProperty();
				}

				// First every property-related row is marked accessible. For server 7.0 or later,
				// rows whose property has no `propsecurity` entry are then marked inaccessible.
				Global.ds.ExecuteNonQuery("UPDATE PROPERTY set bHasAccess = 1");
				Global.ds.ExecuteNonQuery("UPDATE BUILDING set bHasAccess = 1");
				Global.ds.ExecuteNonQuery("UPDATE ROOM set bHasAccess = 1");
				Global.ds.ExecuteNonQuery("UPDATE ASSET set bHasAccess = 1");
				Global.ds.ExecuteNonQuery("UPDATE UNIT set bHasAccess = 1");

				if((Global.webVersion.floatValue() > 7) || (Global.webVersion.equals(7.0F))) {
					Global.ds.ExecuteNonQuery("UPDATE PROPERTY set bHasAccess = 0 where hmy not in (select HMY from propsecurity)");
					Global.ds.ExecuteNonQuery("UPDATE BUILDING set bHasAccess = 0 where hProperty not in (select HMY from propsecurity)");
					Global.ds.ExecuteNonQuery("UPDATE ROOM set bHasAccess = 0 where hProperty not in (select HMY from propsecurity)");
					Global.ds.ExecuteNonQuery("UPDATE ASSET set bHasAccess = 0 where hProperty not in (select HMY from propsecurity)");
					Global.ds.ExecuteNonQuery("UPDATE UNIT set bHasAccess = 0 where hProperty not in (select HMY from propsecurity)");
				}
			}

			Global.ds.SetTransactionSuccessful();

			String query = "SELECT COUNT(hMy) FROM property";
			int count = (int)Global.ds.getLong(query, null);
			Log.d(TAG, count + "");
		}
		catch (Exception ex) {
			throw new Exception("Error clean DB: " + ex.getMessage(), ex);
		} finally {
			Global.ds.EndTransaction();
		}

		// creating Locally Created Inspections
		if ((Global.webVersion.floatValue() > 6.0) || (Global.webVersion.equals(6.0F))){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before CreateLocallyCreatedInspections");
			}

			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				CreateLocallyCreatedInspections();
			}
			catch(Exception ex){
				throw new Exception("Error creating locally created inspections: " + ex.getMessage(), ex);
			}
		}

		// Servers after 4.1 get the new date for all properties; older ones only for the codes
		// that `ValidateProperties` requested.
		if (Global.webVersion.floatValue() > 4.1)
			Global.ds.updatePropertyWSRequestDate(getPropertyUnitInfoRequestDate, null);
		else
			Global.ds.updatePropertyWSRequestDate(getPropertyUnitInfoRequestDate, propertiesRequested);

		// DD properties and units
		if ((Global.webVersion.floatValue() > 5.2) || (Global.webVersion.equals(5.2F))){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before ValidateDDProperties");
			}

			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				Log.d(TAG, "SAX.GetDDPropertiesInfo() called!");
				setSyncPropgressMessage(getString(R.string.loading_due_diligence_properties));
				SAX.GetDDPropertiesInfo(getApplicationContext());
			}
			catch(StopSAXException ex){
				throw ex;
			}
			catch(Exception ex){
				throw new Exception("Error validating due diligence properties: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException after ValidateDDProperties");
			}

			// update our local DB
			try
			{
				Global.ds.BeginTransaction();
				// Due-diligence units are deleted with their property when the property is
				// re-sent, and individually when sent alone; then all `TEMP` rows are inserted.
				Global.ds.Delete("DDProperty", "hMy IN (SELECT hMy FROM DDPropertyTEMP)");
				Global.ds.Delete("DDUnit", "hDDProperty IN (SELECT hMy FROM DDPropertyTEMP)");
				Global.ds.Delete("DDUnit", "hMy IN (SELECT DDUnit.hMy FROM DDUnit INNER JOIN DDUnitTEMP ON DDUnit.hMy = DDUnitTEMP.hMy)");

				Global.ds.ExecuteNonQuery("INSERT INTO DDProperty(" + DDProperty.getColNameForSQL() + ") SELECT " + DDProperty.getColNameForSQL() + " FROM DDPropertyTEMP ");
				Global.ds.ExecuteNonQuery("INSERT INTO DDUnit(" + DDUnit.getColNameForSQL() + ") SELECT " + DDUnit.getColNameForSQL() + " FROM DDUnitTEMP ");

				Global.ds.SetTransactionSuccessful();

				// Distinct due-diligence property ids touched in either `TEMP` table; the `UNION`
				// removes a property appearing in both.
				String query = "SELECT COUNT(hDDProperty) FROM ";
				query += "( ";
				query += "SELECT DISTINCT hMy hDDProperty FROM DDPropertyTEMP ";
				query += "Union ";
				query += "SELECT DISTINCT hDDProperty hProperty FROM DDUnitTEMP ";
				query += ") ";

				numDDPropertiesUpdated = (int)Global.ds.getLong(query, null);
			}
			catch (Exception ex) {
				throw new Exception("Error clean DB: " + ex.getMessage(), ex);
			} finally {
				Global.ds.EndTransaction();
			}
			// The due-diligence request date reuses the property request date.
			Global.ds.updateDDPropertyWSRequestDate(getPropertyUnitInfoRequestDate);

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before VerifyDDPropertiesAndDDUnits");
			}

			// verifying due diligence properties and due diligence units with the server
			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				VerifyDDPropertiesAndDDUnits();
			}
			catch(Exception ex){
				throw new Exception("Error verifying due diligence properties and due diligence units: " + ex.getMessage(), ex);
			}
		}

		// inspection templates
		if ((Global.webVersion.floatValue() > 4.2)){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before VerifyInspectionTemplates");
			}

      		// verifying templates with the server
      		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try
			{
				VerifyInspectionTemplates();
			}
        	catch(StopSAXException ex)
			{
				throw ex;
			}
        	catch(Exception ex)
			{
				throw new Exception("Error verifying templates: " + ex.getMessage(), ex);
			}
		}

		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before PopulateTemplateTable");
		}

		// download the needed Inspection Templates
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
		try{
			// Runs at every server version, requesting templates for each distinct `hTemplate` in
			// `TEMPLATE_DETAIL`.
			getInspectionTemplates();
		}
		catch(StopSAXException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new Exception("Error loading templates: " + ex.getMessage(), ex);
		}
		Global.ds.updateWSRequestDate(DatedWSRequestType.GET_INSPECTION_TEMPLATES.stringValue(), getInspectionTemplatesRequestDate);

		// rating/reponsibilities
		if((Global.webVersion.floatValue() > 6.0) || (Global.webVersion.equals(6.0F))){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before GetRatingSystems");
			}

      		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				// Nonzero rating header ids in `TEMPLATE_DETAIL`, caret-joined; headers 12 and 40
				// become "12^40". The count check skips the server call when there are none.
				String query = "SELECT DISTINCT hRatingHeader FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName() + " WHERE hRatingHeader <> 0";
      			if(Global.ds.getLong("select count(*) from (" + query + ")", null) > 0) {
      				Long[] ids = Global.ds.getLongArray(query);
      				String strIds = TextUtils.join("^", ids);
      				if(strIds.length() > 0){
      					Log.d(TAG, "SAX.GetRatingSystems() called!");
      					SAX.GetRatingSystems(strIds);
      				}
      			}
      		}
			catch(StopSAXException ex){
				throw ex;
			}
			catch(Exception ex){
				ex.printStackTrace(System.err);
				throw new Exception("Error loading rating systems: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before GetResponsibilitySystems");
			}

			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				String query = "SELECT DISTINCT hRespHeader FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName() + " WHERE hRespHeader <> 0";
				if(Global.ds.getLong("select count(*) from (" + query + ")", null) > 0) {
					Long[] ids = Global.ds.getLongArray(query);
					String strIds = TextUtils.join("^", ids);
					if(strIds.length() > 0){
						Log.d(TAG, "SAX.GetResponsibilitySystems() called!");
						SAX.GetResponsibilitySystems(strIds);
					}
				}
			}
			catch(StopSAXException ex){
				throw ex;
			}
			catch(Exception ex){
				throw new Exception("Error loading responsibility systems: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before GetObservationSystems");
			}

			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try{
				String query = "SELECT DISTINCT hObservationHeader FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName() + " WHERE hObservationHeader <> 0";
				if(Global.ds.getLong("select count(*) from (" + query + ")", null) > 0) {
					Long[] ids = Global.ds.getLongArray(query);
					String strIds = TextUtils.join("^", ids);
					if(strIds.length() > 0){
						Log.d(TAG, "SAX.GetObservationSystems() called!");
						SAX.GetObservationSystems(strIds);
					}
				}
			}
			catch(StopSAXException ex){
				throw ex;
			}
			catch(Exception ex){
				throw new Exception("Error loading observation systems: " + ex.getMessage(), ex);
			}
		}

		// getting Tenants basic info
		if ((Global.webVersion.floatValue() > 3.3) || (Global.webVersion.equals(3.3F))){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before GetTenantInfo");
			}

      		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try
			{
				GetTenantInfo();
			}
        	catch(StopSAXException ex){
				throw ex;
			}
        	catch(Exception ex)
			{
				throw new Exception("Error getting tenant info inspections: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException after GetTenantInfo");
			}

			// process loaded Tenants
			try{
				Global.ds.BeginTransaction();
				Global.ds.Delete("Tenant", "hMyPerson IN (SELECT hMyPerson FROM TenantTEMP)");
				Global.ds.ExecuteNonQuery("INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ");
				Global.ds.SetTransactionSuccessful();
			}
			catch(Exception ex){
				throw new Exception("Error Processing Loaded Tenants: " + ex.getMessage(), ex);
			}
			finally{
				Global.ds.EndTransaction();
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException after Processing Loaded Tenants");
			}

			// getting PHA info for Inspections
			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try
			{
				GetPHAInfo();
			}
        	catch(StopSAXException ex){
				throw ex;
			}
        	catch(Exception ex)
			{
				throw new Exception("Error getting PHA info inspections: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException after GetPHAInfo");
			}

			// process loaded PHA Info
			try{
				// As in the property merge, locally changed `UnitPHAInfo` rows are neither deleted
				// nor replaced.
				Global.ds.BeginTransaction();
				// delete the old records
				Global.ds.Delete("UnitPHAInfo", "isChanged = 0 AND hMy IN (SELECT hMy FROM UnitPHAInfoTEMP)");

				Global.ds.ExecuteNonQuery("INSERT INTO UnitPHAInfo(" + UnitPHAInfo.getColNameForSQL() + ")  SELECT " + UnitPHAInfo.getColNameForSQL() + " FROM UnitPHAInfoTEMP WHERE hMy NOT IN(SELECT hMY FROM UnitPHAInfo WHERE isChanged <> 0)");

				Global.ds.Delete("TenantPHAInfo", "hMyPerson IN (SELECT hMyPerson FROM TenantPHAInfoTEMP)");
				Global.ds.ExecuteNonQuery("INSERT INTO TenantPHAInfo(" + TenantPHAInfo.getColNameForSQL() + ")  SELECT " + TenantPHAInfo.getColNameForSQL() + " FROM TenantPHAInfoTEMP ");
				Global.ds.SetTransactionSuccessful();
			}
			catch(Exception ex){
				throw new Exception("Error processing loaded PHA Info: " + ex.getMessage(), ex);
			}
			finally{
				Global.ds.EndTransaction();
			}
		}

		// owner(s)
		if ((Global.webVersion.floatValue() > 4.2)){
			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException before GetOwnerInfo");
			}

      		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try
			{
				GetOwnerInfo();
			}
     		catch (StopSAXException ex)
     		{
				throw ex;
			}
     		catch (Exception ex)
     		{
				throw new Exception("Error getting owner info: " + ex.getMessage(), ex);
			}

			if (Global.wipeAction != 1){
				Global.isLogout = true;
			}
			if(Global.isExit || Global.isLogout){
				// stop sync
				throw new StopSyncException("StopSyncException after GetOwnerInfo");
			}

			// process loaded Owners
			try{
				Global.ds.BeginTransaction();
				Global.ds.Delete("Owner", null);
				Global.ds.ExecuteNonQuery("INSERT INTO Owner(" + Owner.getColNameForSQL() + ") SELECT " + Owner.getColNameForSQL() + " FROM OwnerTEMP ");
				Global.ds.SetTransactionSuccessful();
			}
			catch(Exception ex){
				throw new Exception("Error Processing Loaded Owners: " + ex.getMessage(), ex);
			}
			finally{
				Global.ds.EndTransaction();
			}
		}

		// uploading finalized inspections
		Cursor c = null;
		// `allInspections` holds states 3 and 4, whose media is uploaded. `finalizedInspections`
		// holds state 3 only, which additionally get `UpdateFinalizedInspection`.
		ArrayList<String> allInspections = new ArrayList<String>();
		ArrayList<String> finalizedInspections = new ArrayList<String>();

		try {
			String query = "";
			// For server 7.0 or later, only inspections whose property the user can access, or
			// that belong to a due-diligence property, are sent.
			if (Global.webVersion.floatValue() >= 7)
				query = "SELECT hMy, propertycode FROM Inspection WHERE (Completed = 3 OR  Completed = 4) AND hMy > 0 and (propertyCode in (select Code from PropSecurity inner join property on property.hmy = propsecurity.hmy) OR propertyCode in (select Code from ddProperty)) ";
			else
				query = "SELECT hMy, propertycode FROM Inspection WHERE (Completed = 3 OR  Completed = 4) AND hMy > 0";
			if(finalizedInspToIgnore > 0)
			{
				query += " AND hMy <> " + finalizedInspToIgnore;
			}
			c = Global.ds.Read(query);
			
			while(c.moveToNext()){
				Log.d(TAG, c.getString(1));
				allInspections.add(c.getString(0));
			}
		} finally {
			if(c != null)
				c.close();
		}

		try{
			String query = "";
			if (Global.webVersion.floatValue() >= 7)
				query = "SELECT hMy FROM Inspection WHERE Completed = 3 AND hMy > 0 and (propertycode in (select Code from PropSecurity inner join property on property.hmy = propsecurity.hmy) OR propertyCode in (select Code from ddProperty)) ";
			else
				query = "SELECT hMy FROM Inspection WHERE Completed = 3 AND hMy > 0 ";

			if(finalizedInspToIgnore > 0)
			{
				query += " AND hMy <> " + finalizedInspToIgnore;
			}

			c = Global.ds.Read(query);

			while(c.moveToNext()){
				finalizedInspections.add(c.getString(0));
			}	
		} finally {
			if(c != null) 
				c.close();
		}
		
		// Both reports are cleared before the upload loop, so `SyncThread` shows only this run's
		// problems.
		Global.updateInspectionsReport = "";
		finalizedInspectionsExceptionsMessages = new StringBuilder("");
		
		// One failing inspection does not stop the loop. Its error is recorded and the next
		// inspection is tried; only stop requests and lost connectivity end the loop.
		for(int i=0; i< allInspections.size(); i++)
        {
			boolean deleteInspections = false;
            if (Global.wipeAction != 1)
                Global.isLogout = true;
            if ((Global.isExit) || (Global.isLogout))
                throw new StopSyncException("StopSyncException before UploadData");

			String inspectionId = allInspections.get(i);
            if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
                throw new Exception(internetConnectionIsNotAvailableMsg);
            }
            try
            {
                // Local png files are deleted only after their inspection's media upload
                // succeeded. Only then is the inspection eligible for finalization below.
                UploadData(inspectionId);
                DeleteDataForInspection(inspectionId);
                deleteInspections = true;
			}
			catch (Exception ex)
			{
				finalizedInspectionsExceptionsMessages.append(" * ");
				String exMsg = ex.getMessage();
				// Every error becomes one " * message" line ending in exactly one newline, whether
				// or not the message already had one.
				finalizedInspectionsExceptionsMessages.append(exMsg).append(exMsg.endsWith("\n") ? "" : "\n");
				Common.Utils.logException("Error uploading data file: " + ex.getMessage(), ex);
			}

            if ((deleteInspections) && (finalizedInspections.contains(inspectionId)))
            {
                if (Global.wipeAction != 1)
                	Global.isLogout = true;
                if ((Global.isExit) || (Global.isLogout))
                    throw new StopSyncException("StopSyncException before UpdateFinalizedInspection");
                if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
                    throw new Exception(internetConnectionIsNotAvailableMsg);
                }
                try {
                    // The id is parsed inside the `try`, so a non-numeric id is caught and
                    // recorded like an upload error.
                    setSyncPropgressMessage(getString(R.string.uploading_finalized_inspection, Integer.valueOf(Integer.valueOf(inspectionId))));
                    UpdateFinalizedInspection(inspectionId);
                } catch (Exception ex) {
                    finalizedInspectionsExceptionsMessages.append(" * ");
					String exMsg = ex.getMessage();
                    finalizedInspectionsExceptionsMessages.append(exMsg).append(exMsg.endsWith("\n") ? "" : "\n");

                    Common.Utils.logException("Error uploading finalized inspection: " + ex.getMessage(), ex);
                }
            }
        }

		// getting Unassigned Inspections from the server
		if (Global.wipeAction != 1){
			Global.isLogout = true;
		}
		if(Global.isExit || Global.isLogout){
			// stop sync
			throw new StopSyncException("StopSyncException before GetUnassignedInspections");
		}

      	if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}
      	try{
      		// Unassigned inspections are requested only from servers at 7.2 or later, minus the
      		// one the receiver asked to ignore.
      		if ((Global.webVersion.floatValue() > 7.2) || (Global.webVersion.equals(7.2F))){
	      		setSyncPropgressMessage(getString(R.string.loading_unassigned_inspections));
				Log.d(TAG, "SAX.GetUnassignedInspections(" + ScheduledDate + ") called!");
				SAX.GetUnassignedInspections(ScheduledDate, unassignedInspectionToIgnore);

	      	}
		}
      	catch(StopSAXException ex){
			throw ex;
		}
      	catch(Exception ex){
			throw new Exception("Error loading unassigned inspections: " + ex.getMessage(), ex);
		}

		setSyncPropgressMessage(getString(R.string.finishing_initial_synchronization));

		if (Global.wipeAction != 1) {
			Global.isLogout = true;
		}
		if ((Global.isExit) || (Global.isLogout)) {
			throw new StopSyncException("StopSyncException before cleanUpInspectionTable");
		}
		try {
			// `cleanUpInspectionTable` comes first, since it removes inspections.
			// `cleanUpCacheTables` then drops template caches that no remaining inspection
			// references.
			cleanUpInspectionTable();
		} catch (Exception ex) {
			throw new Exception("Error cleaning inspections table: " + ex.getMessage(), ex);
		}

		try {
			cleanUpCacheTables();
		} catch (Exception ex) {
			throw new Exception("Error cleaning cache tables: " + ex.getMessage(), ex);
		}

		if ((Global.isExit) || (Global.isLogout)) {
			throw new StopSyncException("StopSyncException before cleanUpUserDefinedValuesTables");
		}
		try {
			cleanUpUserDefinedValuesTables();
		} catch (Exception ex) {
			throw new Exception("Error cleaning user defined values: " + ex.getMessage(), ex);
		}

		if ((Global.isExit) || (Global.isLogout)) {
			throw new StopSyncException("StopSyncException before cleanUpTenantTable");
		}
		try {
			// Removes tenants not linked to a property whose person is no longer the contact of
			// any inspection.
			Global.ds.Delete("Tenant", "hProperty = 0 AND hMyPerson NOT IN (SELECT ContactId FROM Inspection) ");
		} catch (Exception ex) {
			throw new Exception("Error cleaning tenants: " + ex.getMessage(), ex);
		}

		Global.ds.UpgradeDatabaseSchema();

		Global.DEBUG_FIRST_SYNC = false;
	}

	/**
	 * Re-runs the PHA upload and the property download and merge for properties referenced by
	 * `propsecurity` but missing locally. It opens no transaction of its own; it runs inside the
	 * one `DoSyncReST` opens before the security step.
	 */
	private void getProperty() throws Exception {
		// updating PHAInfo
		if ((Global.webVersion.floatValue() > 4.0) || (Global.webVersion.equals(4.0F)))
		{
			if (Global.wipeAction != 1) {
				Global.isLogout = true;
			}
			if ((Global.isExit) || (Global.isLogout)) {
				// stop sync
				throw new StopSyncException("StopSyncException before UpdatePHAInfo");
			}

			if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
				throw new Exception(internetConnectionIsNotAvailableMsg);
			}
			try
			{
				UpdatePHAInfo();
			} catch (Exception ex) {
				throw new Exception("Error updating PHA Info: " + ex.getMessage(), ex);
			}
		}

		if (Global.wipeAction != 1) {
			Global.isLogout = true;
		}
		if ((Global.isExit) || (Global.isLogout))
		{
			// stop sync
			throw new StopSyncException("StopSyncException before ValidateProperties");
		}

		// check if properties need to be loaded
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			throw new Exception(internetConnectionIsNotAvailableMsg);
		}

		try {
			if (Global.webVersion.floatValue() > 4.1) {
				Log.d(TAG, "SAX.GetPropertiesInfo() called!");
				setSyncPropgressMessage(getString(R.string.loading_properties));
				SAX.GetPropertiesInfo(getApplicationContext());
			} else {
				ValidateProperties();
			}
		} catch (StopSAXException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new Exception("Error validating properties: " + ex.getMessage(), ex);
		}

		if (Global.wipeAction != 1) {
			Global.isLogout = true;
		}
		if ((Global.isExit) || (Global.isLogout)) {
			// stop sync
			throw new StopSyncException("StopSyncException after ValidateProperties");
		}

		// update our local DB
		try
		{
			// Same delete-then-insert order as the main property merge, including keeping locally
			// changed `UnitPHAInfo` rows.
			Global.ds.Delete("Property", "hMy IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Building", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Unit", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Asset", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Room", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
			Global.ds.Delete("Tenant", "hProperty IN (SELECT hMy FROM PropertyTEMP)");

			Global.ds.Delete("UnitPHAInfo", "isChanged = 0 AND hMy IN (SELECT hMy FROM UnitPHAInfoTEMP)");
			Global.ds.Delete("TenantPHAInfo", "hMyPerson IN (SELECT hMyPerson FROM TenantPHAInfoTEMP)");

			Global.ds.Delete("Building", "hMy IN (SELECT Building.hMy FROM Building INNER JOIN BuildingTEMP ON Building.hMy = BuildingTEMP.hMy)");
			Global.ds.Delete("Unit", "hMy IN (SELECT Unit.hMy FROM Unit INNER JOIN UnitTEMP ON Unit.hMy = UnitTEMP.hMy)");
			Global.ds.Delete("Asset", "Id IN (SELECT Asset.Id FROM Asset INNER JOIN AssetTEMP ON Asset.Id = AssetTEMP.Id)");
			Global.ds.Delete("Room", "Id IN (SELECT Room.Id FROM Room INNER JOIN RoomTEMP ON Room.Id = RoomTEMP.Id)");

			Global.ds.ExecuteNonQuery("INSERT INTO Property(" + Property.getColNameForSQL() + ") SELECT " + Property.getColNameForSQL() + " FROM PropertyTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Building(" + Building.getColNameForSQL() + ") SELECT " + Building.getColNameForSQL() + " FROM BuildingTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Unit(" + Unit.getColNameForSQL() + ") SELECT " + Unit.getColNameForSQL() + " FROM UnitTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Asset(" + Asset.getColNameForSQL() + ") SELECT " + Asset.getColNameForSQL() + " FROM AssetTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Room(" + Room.getColNameForSQL() + ") SELECT " + Room.getColNameForSQL() + " FROM RoomTEMP ");
			Global.ds.ExecuteNonQuery("INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ");

			Global.ds.ExecuteNonQuery("INSERT INTO UnitPHAInfo(" + UnitPHAInfo.getColNameForSQL() + ")  SELECT " + UnitPHAInfo.getColNameForSQL() + " FROM UnitPHAInfoTEMP WHERE hMy NOT IN(SELECT hMY FROM UnitPHAInfo WHERE isChanged <> 0)");
			Global.ds.ExecuteNonQuery("INSERT INTO TenantPHAInfo(" + TenantPHAInfo.getColNameForSQL() + ") SELECT " + TenantPHAInfo.getColNameForSQL() + " FROM TenantPHAInfoTEMP ");
		}
		catch (Exception ex) {
			throw new Exception("Error Processing Loaded Owners: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Finds the property codes used by local inspections that have no Property row and asks the
	 * server for them. The request date is later applied to those codes only.
	 */
	private void ValidateProperties() throws Exception {
		Log.d(TAG, "ValidateProperties() called!");

		Cursor c = null;
		try
		{
			String query = "SELECT DISTINCT PropertyCode FROM Inspection WHERE PropertyCode NOT IN(select Code from Property)" ;
			c = Global.ds.Read(query);
			if ((c != null) && (c.getCount() > 0))
			{
				setSyncPropgressMessage(getString(R.string.loading_properties));

				String codes = "";
				if (c.moveToFirst()) {
					int i = 0;
					// Joins the codes with "^" and no trailing separator. For rows A and B: i=0
					// appends A and, since position 1 exists, "^"; i=1 appends B; position 2
					// fails, ending the loop with "A^B".
					for (;;) {
						if (!c.moveToPosition(i))
							break;
						codes = codes + c.getString(0);

						i++;
						if (c.moveToPosition(i)) {
							codes = codes + "^";
						}
					}
				}
				Log.d(TAG, "ValidateProperties(): codes: " + codes);
				if (codes.length() > 0) {
					SAX.GetPropUnitInfo(getApplicationContext(), codes);
				}
				// Set only when missing codes were found; otherwise it keeps the empty value from
				// the start of the run.
				propertiesRequested = codes;
			}
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Deletes png pictures named with the inspection id followed by "_". The underscore keeps
	 * inspection 12 from matching files of inspection 123. Other picture types and voice files are
	 * left in place.
	 */
	private void DeleteDataForInspection(String inspectionId)
    		throws Exception
    {
    	File pictureDir = new File(Global.picturePath);
    	String[] pictureFileArray = pictureDir.list();
    	for (String image : pictureFileArray) {
    		if ((image.startsWith(inspectionId + "_")) && (image.contains(".png"))) {
    			new File(Global.picturePath + image).delete();
    		}
    	}
    }
    
    /**
     * Uploads each media file of one inspection as its own single-file XML document. Files whose
     * names contain "temp" or "_oi_" are skipped. Any failure throws with the file name prefixed,
     * which stops the remaining files of this inspection.
     */
    private void UploadData(String inspectionId)
    		throws Exception
    {
    	Log.d(TAG, "UploadData() called!");

    	File pictureDir = new File(Global.picturePath);
    	File voiceDir = new File(Global.voicePath);
    	ArrayList<String> filesToUpload = new ArrayList<String>();
    	Collections.addAll(filesToUpload, pictureDir.list());
    	Collections.addAll(filesToUpload, voiceDir.list());
    	for (String file : filesToUpload) {
    		if (Global.wipeAction != 1) {
				Global.isLogout = true;
			}
			if ((Global.isExit) || (Global.isLogout)) {
				throw new StopSyncException("StopSyncException during UploadData");
			}
    		if (!file.contains("temp")) {
    			if (!file.contains("_oi_")) {
            		if (file.startsWith(inspectionId + "_")) {
            			setSyncPropgressMessage(getString(R.string.uploading_voice_memos_and_images, Integer.valueOf(Integer.valueOf(inspectionId))));
            			try
            			{
            				XmlSerializer serializer = Xml.newSerializer();
            				StringWriter stringWriter = new StringWriter();
            				serializer.setOutput(stringWriter);
	            			serializer.startDocument("utf-8", Boolean.valueOf(false));
	            			serializer.startTag(null, "FileList");
	            			serializer.startTag(null, "File");

	            			boolean isImage;
	            			// A jpg name such as "15_230_2.jpg" yields DetailID 230 and DataNumber
	            			// 2. Latitude, longitude, creation date and, for server 5.0 or later,
	            			// notes come from the Media row with the same file name; empty values
	            			// are omitted.
	            			if (file.endsWith(".jpg")) {
		            			isImage = true;
		            			writeElementString(serializer, "FileType", "image");
		            			writeElementString(serializer, "DetailID", file.split("_")[1]);
		            			writeElementString(serializer, "FileName", file);
		            			writeElementString(serializer, "DataNumber", file.split("_")[2].split("\\.")[0]);

		            			String query = "select Latitude, Longitude, DateMediaCreated, sNotes from Media where FileName = '" + file + "' ";
		            			Cursor cursor = null;
		            			try {
		            				cursor = Global.ds.Read(query);
		            				if(cursor.moveToFirst()) {
		            					String latitude = cursor.getString(0);
		            					if(latitude.length() > 0) {
		            						writeElementString(serializer, "Latitude", latitude);
		            					}
		            					
		            					String longitude = cursor.getString(1);
		            					if(longitude.length() > 0) {
		            						writeElementString(serializer, "Longitude", longitude);
		            					}
		            					
		            					String dateMediaCreated = cursor.getString(2);
		            					if(dateMediaCreated.length() > 0) {
		            						writeElementString(serializer, "DateMediaCreated", dateMediaCreated);
		            					}

										if ((Global.webVersion.floatValue() > 5.0) || (Global.webVersion.equals(5.0F)))
										{
											String notes = cursor.getString(3);
											if(notes.length() > 0) {
												writeElementString(serializer, "sNotes", notes);
											}
										}
		            				}
		            			}
		            			finally {
		            				if(cursor != null){
		            					cursor.close();
		            				}
		            			}
	            			}
	            			else if (file.endsWith(".png")) {
		            			isImage = true;
		            			writeElementString(serializer, "FileType", "image");
		            			// For png files the first name segment, the inspection id, is sent
		            			// as DetailID. The number after it gives `SignatureType` as
		            			// `number / 100 - 1`: "15_200.png" gives DataNumber 200 and type
		            			// 1, and 100 gives type 0.
		            			writeElementString(serializer, "DetailID", file.split("_")[0]);
		            			writeElementString(serializer, "FileName", file);
		            			String dataNumber = file.split("_")[1].split("\\.")[0];
		            			writeElementString(serializer, "DataNumber", dataNumber);
		            			int i = Integer.parseInt(dataNumber);
		            			writeElementString(serializer, "SignatureType", String.valueOf((i / 100) - 1));
		            			
		            			
	            			} else {
		            			// Any other extension is treated as voice. A name like
		            			// "15_230.ext" gives DetailID 230 and DataNumber -1, and the file
		            			// is read from the voice directory.
		            			isImage = false;
		            			writeElementString(serializer, "FileType", "voice");
		            			writeElementString(serializer, "DetailID", file.split("_")[1].split("\\.")[0]);
		            			writeElementString(serializer, "DataNumber", "-1");
		            			writeElementString(serializer, "FileName", file);
	            			}
	            			// The extension is the text between the first and second dots, so
	            			// names are expected to contain a single dot.
	            			writeElementString(serializer, "FileExtension", file.split("\\.")[1]);

							File fileToUpload;
							if (isImage) {
	            				fileToUpload = new File(pictureDir.getAbsolutePath() + File.separator + file);
	        				}
		            		else {
		            			fileToUpload = new File(voiceDir.getAbsolutePath() + File.separator + file);
		            		}
							// The whole file is read into memory and sent Base64-encoded in the
							// Data element; the trim removes the encoder's trailing line break.
							byte[] fileBytes = new byte[(int)fileToUpload.length()];
							FileInputStream fis = new FileInputStream(fileToUpload);
							fis.read(fileBytes);
							fis.close();
							
							writeElementString(serializer, "Data", Base64.encodeToString(fileBytes, Base64.DEFAULT).trim());

							serializer.endTag(null, "File");
							serializer.endTag(null, "FileList");
	            			serializer.flush();

	    					Log.d(TAG, "UploadData(): file: " + fileToUpload.getAbsolutePath());
	            			SAX.UploadData(stringWriter.toString());
            			}
            			catch (Exception ex) {
            				throw new Exception(file + ": " + ex.getMessage(), ex);
            			}        			
            		}
    			}
    		}
    	}
    }

	/**
	 * Builds an InspectionList document with one Inspection and sends it through
	 * `SAX.UpdateInspections`. Which fields are included depends on `Global.webVersion`. Any
	 * failure is rethrown with the numeric id prefixed, for the upload error report.
	 */
	private void UpdateFinalizedInspection(String inspectionId) throws Exception {
		Log.d(TAG, "UpdateFinalizedInspection() called!");

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		serializer.setOutput(stringWriter);
		serializer.startDocument("utf-8", false);
		serializer.startTag(null, "InspectionList");
		int id;
		try {
			id = Integer.valueOf(inspectionId).intValue();
		} catch (NumberFormatException ex) {
			throw new Exception("Inspection id '" + inspectionId + "' cannot be parsed as an integer value.");
		}
		try {
			Inspection i = new Inspection(id);

			Log.d(TAG, "UpdateFinalizedInspection(): hMy: " + i.gethMy());
			serializer.startTag(null, "Inspection");
			writeElementString(serializer, "hMy", String.valueOf(i.gethMy()));
			writeElementString(serializer, "ScheduledDate", i.getScheduledDate());
			if (i.getActionDate() != null) {
				writeElementString(serializer, "ActionDate", i.getActionDate());
			}
			writeElementString(serializer, "ScheduledTime", i.getScheduledTime());
			// For server 7.1 or later the inspected date-time is parsed in the device zone. From
			// 7.2047221 it is re-formatted in UTC; for example, 14:30 local in a UTC+2 zone is
			// sent as 12:30.
			if(Global.webVersion >= 7.1F) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				format.setTimeZone(TimeZone.getDefault());
				Date inspectionDate = format.parse(i.getInspectedDateTime());
				if(Global.webVersion >= 7.2047221)
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
				writeElementString(serializer, "InspectedDate", format.format(inspectionDate));
			}
			else
			{
				writeElementString(serializer, "InspectedDate", i.getInspectedDate());
			}
			
			long pStatusID = i.getPrimaryStatusId();
			long sStatusID = i.getSecondaryStatusId();
			long sevID = i.getSeverityId();
			String pStatus = "";
			String sStatus = "";
			String sev = "";
			// A status or severity id of 0 skips the lookup and sends an empty Text next to Id 0.
			if (pStatusID != 0) {
				pStatus = Global.ds.getString("SELECT Text FROM PrimaryStatus WHERE Id = ? ", new String[] { String.valueOf(pStatusID) });
			}
			if (sStatusID != 0) {
				sStatus = Global.ds.getString("SELECT Text FROM SecondaryStatus WHERE Id = ? ", new String[] { String.valueOf(sStatusID) });
			}
			if (sevID != 0) {
				sev = Global.ds.getString("SELECT Text FROM Severity WHERE Id = ? ", new String[] { String.valueOf(sevID) });
			}
			
			serializer.startTag(null, "PrimaryStatus");
			writeElementString(serializer, "Id", Long.toString(pStatusID));
			writeElementString(serializer, "Text", pStatus);
			serializer.endTag(null, "PrimaryStatus");
			serializer.startTag(null, "SecondaryStatus");
			writeElementString(serializer, "Id", Long.toString(sStatusID));
			writeElementString(serializer, "Text", sStatus);
			serializer.endTag(null, "SecondaryStatus");
			serializer.startTag(null, "SeverityValue");
			writeElementString(serializer, "Id", Long.toString(sevID));
			writeElementString(serializer, "Text", sev);
			serializer.endTag(null, "SeverityValue");

			String reInspectStep = i.getReinspection();
			// Servers before 4.0 get only the first space-separated word of the reinspection
			// value. Newer ones get the full value plus the three copy flags as 1 or 0.
			if (reInspectStep.length() > 0) {
				if (Global.webVersion.floatValue() < 4.0) {
					writeElementString(serializer, "Reinspection", reInspectStep.split(" ")[0]);
				} else {
					writeElementString(serializer, "Reinspection", reInspectStep);
					writeElementString(serializer, "bCopyObservations", String.valueOf(i.getbCopyObservations().booleanValue() ? 1 : 0));
					writeElementString(serializer, "bCopyRatings", String.valueOf(i.getbCopyRatings().booleanValue() ? 1 : 0));
					writeElementString(serializer, "bCopyResp", String.valueOf(i.getbCopyResp().booleanValue() ? 1 : 0));
				}
			}
			if ((Global.webVersion.floatValue() > 4.0) || (Global.webVersion.equals(4.0F)))
			{
				if (i.isPHA()) {
					writeElementString(serializer, "iCompleted", String.valueOf(i.getCompletedStatus()));
				}
			}
			writeElementString(serializer, "Notes", i.getNotes());
			int bedrooms = i.getNumberOfSleepingRooms();
			if (bedrooms >= 0) {
				writeElementString(serializer, "SleepingRooms", String.valueOf(bedrooms));
			}
			if ((Global.webVersion.floatValue() > 6.0) || (Global.webVersion.equals(6.0F))) {
				writeElementString(serializer, "ResultField0", i.getResultField0());
				writeElementString(serializer, "ResultField1", i.getResultField1());
				writeElementString(serializer, "ResultField2", i.getResultField2());
				writeElementString(serializer, "ResultField3", i.getResultField3());
				writeElementString(serializer, "ResultField4", i.getResultField4());
				writeElementString(serializer, "hTenantAgreement", String.valueOf(i.gethTenantAgreement()));
			}
			if ((Global.webVersion.floatValue() > 6.3) || (Global.webVersion.equals(6.3F))) {
				writeElementString(serializer, "StructureType", i.getStructureType());
				writeElementString(serializer, "YearBuilt", i.getYearBuilt());
				writeElementString(serializer, "Baths", String.valueOf(i.getBaths()));
				writeElementString(serializer, "MobilityAccess", String.valueOf(i.getMobilityAccess()));
				writeElementString(serializer, "HearingAccess", String.valueOf(i.getHearingAccess()));
				writeElementString(serializer, "VisualAccess", String.valueOf(i.getVisualAccess()));

				writeElementString(serializer, "Bedrooms", String.valueOf(i.getBedrooms()));
				writeElementString(serializer, "SleepingRooms", String.valueOf(i.getNumberOfSleepingRooms()));
			}

			// Servers before 4.01 expect details nested by parent; newer ones get a flat list with
			// extra fields.
			if (Global.webVersion.floatValue() < 4.01)
				writeDetailsTree(serializer, String.valueOf(i.gethMy()), "0");
			else
				writeDetailsList(serializer, String.valueOf(i.gethMy()));

			writeTimeLogEntries(serializer, String.valueOf(i.gethMy()));
			
			serializer.endTag(null, "Inspection");
			serializer.endTag(null, "InspectionList");
			serializer.flush();
			SAX.UpdateInspections(stringWriter.toString());
		} catch (Exception ex) {
			throw new Exception(id + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Recursively writes the details under `parentId`, starting from "0". Each Detail element
	 * contains its children's Detail elements after its own fields. Root details 1 and 2, where 1
	 * has child 3, give Detail 1 containing Detail 3, followed by Detail 2. One cursor stays open
	 * per tree level during recursion.
	 */
	private void writeDetailsTree(XmlSerializer serializer, String inspId, String parentId) throws IOException {
		String query = "";
		Cursor c = null;

		query = String.format("select hMy, isUpdated, sValue, ifnull(sResponsibility,'') as sResponsibility, sNote from InspectionDetail where hInspection = %s and hParent = %s",
			inspId, parentId);

		try {
			c = Global.ds.Read(query);
			while (c.moveToNext()) {
				serializer.startTag(null, "Detail");

				String hMy = c.getString(c.getColumnIndex("hMy"));
				writeElementString(serializer, "hMy", hMy);
				writeElementString(serializer, "isUpdated", c.getString(c.getColumnIndex("isUpdated")));
				writeElementString(serializer, "sValue", c.getString(c.getColumnIndex("sValue")));
				writeElementString(serializer, "sNote", c.getString(c.getColumnIndex("sNote")));

				String observations[] = Observation.getSelectedObservations(Integer.parseInt(c.getString(c.getColumnIndex("hMy"))));
				writeElementString(serializer, "CheckedObservationList", observations[0]);

				writeElementString(serializer, "sResponsibility", c.getString(c.getColumnIndex("sResponsibility")));

				writeDetailsTree(serializer, inspId, c.getString(c.getColumnIndex("hMy")));

				serializer.endTag(null, "Detail");
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Flat variant for newer servers: every detail of the inspection is written once, with
	 * observation charges, responsible tenants and the auto-rated flag. If the tenant list cannot
	 * be loaded, an empty ResponsibleTenants element is written.
	 */
	private void writeDetailsList(XmlSerializer serializer, String inspId) throws IOException {
		String query = "";
		Cursor c = null;

		query = String.format("select hMy, isUpdated, sValue, ifnull(sResponsibility,'') as sResponsibility, sNote, bAutoRated from InspectionDetail where hInspection = %s",
			inspId);
		try {
			c = Global.ds.Read(query);
			while (c.moveToNext()) {
				serializer.startTag(null, "Detail");

				String detailHMy = c.getString(c.getColumnIndex("hMy"));
				String strTenants = "";
				try
				{
					InspDetail dtl = new InspDetail(Integer.parseInt(detailHMy));
					strTenants = dtl.getResponsibleTenantsAsCommaSeperatedString();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				writeElementString(serializer, "hMy", detailHMy);
				writeElementString(serializer, "isUpdated", c.getString(c.getColumnIndex("isUpdated")));
				writeElementString(serializer, "sValue", c.getString(c.getColumnIndex("sValue")));
				writeElementString(serializer, "sNote", c.getString(c.getColumnIndex("sNote")));

				String observations[] = Observation.getSelectedObservations(Integer.parseInt(detailHMy));
				writeElementString(serializer, "CheckedObservationList", observations[0]);
				writeElementString(serializer, "ObservationChargesList", observations[1]);

				writeElementString(serializer, "sResponsibility", c.getString(c.getColumnIndex("sResponsibility")));
				writeElementString(serializer, "ResponsibleTenants", strTenants);
				writeElementString(serializer, "bAutoRated", c.getString(c.getColumnIndex("bAutoRated")));

				serializer.endTag(null, "Detail");
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * One TimeLogEntry per TimeLog row of the inspection, with start and stop times and
	 * coordinates passed through as stored.
	 */
	private void writeTimeLogEntries(XmlSerializer serializer, String inspId) throws IOException {
		String query = "";
		Cursor c = null;

		query = String.format("select dtStart, dtStop, StartLatitude, StartLongitude, StopLatitude, StopLongitude from TimeLog where hInspection = %s",
			inspId);
		try {
			c = Global.ds.Read(query);
			while (c.moveToNext()) {
				serializer.startTag(null, "TimeLogEntry");

				writeElementString(serializer, "StartTime", c.getString(c.getColumnIndex("dtStart")));
				writeElementString(serializer, "EndTime", c.getString(c.getColumnIndex("dtStop")));
				writeElementString(serializer, "StartLatitude", c.getString(c.getColumnIndex("StartLatitude")));
				writeElementString(serializer, "StartLongitude", c.getString(c.getColumnIndex("StartLongitude")));
				writeElementString(serializer, "StopLatitude", c.getString(c.getColumnIndex("StopLatitude")));
				writeElementString(serializer, "StopLongitude", c.getString(c.getColumnIndex("StopLongitude")));

				serializer.endTag(null, "TimeLogEntry");
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Writes `<key>value</key>`. The serializer escapes the text, so values with markup characters
	 * stay valid XML.
	 */
	private void writeElementString(XmlSerializer serializer, String key, String value) throws IOException {
		serializer.startTag(null, key);
		serializer.text(value);
		serializer.endTag(null, key);
	}

	/**
	 * Deletes rows with negative Id from PrimaryStatus and Severity that no inspection references.
	 * Both parts are skipped while the store is upgrading, and a failed count counts as 0, so
	 * nothing is deleted.
	 */
	private void cleanUpUserDefinedValuesTables() {
		if (!Global.ds.isUpgrading()) {
			long userDefinedRecordsNumber = 0;
			try {
				userDefinedRecordsNumber = Global.ds.getLong("SELECT COUNT(*) FROM PrimaryStatus WHERE Id < 0", null);
			} catch (Exception ex) {
			}
			if (userDefinedRecordsNumber > 0) {
				Global.ds.ExecuteNonQuery("DELETE FROM PrimaryStatus WHERE id NOT IN (SELECT p.Id FROM Inspection i JOIN PrimaryStatus p ON i.PrimaryStatusId=p.Id WHERE p.Id < 0) AND Id < 0");
			}
		}
		if (!Global.ds.isUpgrading()) {
			long userDefinedRecordsNumber = 0;
			try {
				userDefinedRecordsNumber = Global.ds.getLong("SELECT COUNT(*) FROM Severity WHERE Id < 0", null);
			} catch (Exception ex) {
			}
			if (userDefinedRecordsNumber > 0) {
				Global.ds.ExecuteNonQuery("DELETE FROM Severity WHERE id NOT IN (SELECT s.Id FROM Inspection i JOIN Severity s ON i.SeverityId=s.Id WHERE s.Id < 0) AND Id < 0");
			}
		}
	}

	/**
	 * For each inspection in state 4 with no remaining data files, deletes the inspection and its
	 * pictures named with the id followed by "_oi_". Per-inspection failures are ignored.
	 * Afterwards, TimeLog and Media rows whose inspection no longer exists are removed.
	 */
	private void cleanUpInspectionTable() {
		Cursor c = null;

		try {
			String query = "select hMy from Inspection where Completed = 4";
			c = Global.ds.Read(query);
			String recordId;
			while (c.moveToNext()) {
				recordId = c.getString(c.getColumnIndex("hMy"));
				if (!dataFilesExist(recordId)) {
					try {
						new Inspection(Integer.parseInt(recordId)).Delete();

						File pictureDir = new File(Global.picturePath);
						String[] files = pictureDir.list();
						for (String file : files) {
							if (file.startsWith(recordId + "_oi_")) {
								new File(Global.picturePath + file).delete();
							}
						}
					} catch (Exception ex) {
					}
				}
			}
			
			Global.ds.Delete(DataStoreHelper.DatabaseTable.TIME_LOG.getName(), "hInspection NOT IN ( SELECT hMy FROM Inspection )");
			Global.ds.Delete(DataStoreHelper.DatabaseTable.MEDIA.getName(), "hInspection NOT IN ( SELECT hMy FROM Inspection )");
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Deletes cache rows bottom-up in reference order: template xrefs without an inspection, then
	 * headers without an xref, then details without a header, then rating, responsibility and
	 * observation headers, xrefs and items in turn. Each step relies on the previous deletion, so
	 * reordering would leave orphans until the next run.
	 */
	private void cleanUpCacheTables() {
		Global.ds.Delete(DataStoreHelper.DatabaseTable.TEMPLATE_XREF_CACHE.getName(), "hInspection NOT IN ( SELECT hMy FROM " + DataStoreHelper.DatabaseTable.INSPECTION.getName() +" )");
		
		Global.ds.Delete(DataStoreHelper.DatabaseTable.TEMPLATE_HEADER_CACHE.getName(), "_id NOT IN ( SELECT TemplateId FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_XREF_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName(), "TemplateId NOT IN ( SELECT _id FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_HEADER_CACHE.getName() +" )");
		
		Global.ds.Delete(DataStoreHelper.DatabaseTable.RATING_HEADER_CACHE.getName(), "_id NOT IN ( SELECT RatingHeaderId FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.RATING_XREF_CACHE.getName(), "hRatingHeader NOT IN ( SELECT _id FROM " + DataStoreHelper.DatabaseTable.RATING_HEADER_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.RATING_ITEM_CACHE.getName(), "_id NOT IN ( SELECT hRatingItem FROM " + DataStoreHelper.DatabaseTable.RATING_XREF_CACHE.getName() +" )");
		
		Global.ds.Delete(DataStoreHelper.DatabaseTable.RESP_HEADER_CACHE.getName(), "_id NOT IN ( SELECT RespHeaderId FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.RESP_XREF_CACHE.getName(), "hRespHeader NOT IN ( SELECT _id FROM " + DataStoreHelper.DatabaseTable.RESP_HEADER_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.RESP_ITEM_CACHE.getName(), "_id NOT IN ( SELECT hRespItem FROM " + DataStoreHelper.DatabaseTable.RESP_XREF_CACHE.getName() +" )");
		
		Global.ds.Delete(DataStoreHelper.DatabaseTable.OBSERVATION_HEADER_CACHE.getName(), "_id NOT IN ( SELECT ObservationHeaderId FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.OBSERVATION_XREF_CACHE.getName(), "hObservationHeader NOT IN ( SELECT _id FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_HEADER_CACHE.getName() +" )");
		Global.ds.Delete(DataStoreHelper.DatabaseTable.OBSERVATION_ITEM_CACHE.getName(), "_id NOT IN ( SELECT hObservationItem FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_XREF_CACHE.getName() +" )");
	}

	/**
	 * True when any voice or picture file starts with the inspection id and "_" but not with the
	 * id and "_oi_", so "_oi_" pictures alone do not keep an inspection.
	 */
	private boolean dataFilesExist(String inspectionId) {
		boolean result = false;
		File voiceDir = new File(Global.voicePath);
		File picturesDir = new File(Global.picturePath);
		
		ArrayList<String> files = new ArrayList<String>();
		String[] array1 = voiceDir.list();
		Collections.addAll(files, array1);
		array1 = picturesDir.list();
		Collections.addAll(files, array1);

		for (String file : files) {
			if (!file.startsWith(inspectionId + "_oi_")) {
				if (file.startsWith(inspectionId + "_")) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Sends every row of the Exception table in one `ExceptionList` document. Stored "<NewLine />"
	 * markers are turned back into newlines, and each stack trace is cut to 4096 characters before
	 * Base64 encoding (flag 0 is `Base64.DEFAULT`).
	 */
	private void UploadExceptions() throws Exception {
		Log.d(TAG, "UploadExceptions() called!");
		Cursor c = null;

		try
		{
			String query = "SELECT _id, Time, Message, StackTrace FROM Exception";
			c = Global.ds.Read(query);
			if ((c != null) && (c.getCount() > 0))
			{
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter sw = new StringWriter();
				serializer.setOutput(sw);
				serializer.startDocument("utf-8", false);
				serializer.startTag(null, "ExceptionList");

				boolean uploadExceptions = false;

				setSyncPropgressMessage(getString(R.string.uploading_exceptions));

				while (c.moveToNext()) {
					uploadExceptions = true;
					serializer.startTag(null, "Exception");
					writeElementString(serializer, "Id", c.getString(c.getColumnIndex("_id")));
					writeElementString(serializer, "Time", c.getString(c.getColumnIndex("Time")));
					writeElementString(serializer, "Message", c.getString(c.getColumnIndex("Message")));

					String stackTrace = c.getString(c.getColumnIndex("StackTrace")).replace("<NewLine />", "\n");
					int eLength = 4096;
					if (stackTrace.length() < eLength)
						eLength = stackTrace.length();
					writeElementString(serializer, "StackTrace", Base64.encodeToString(stackTrace.substring(0, eLength).toString().getBytes(), 0));
					serializer.endTag(null, "Exception");
				}
				serializer.endTag(null, "ExceptionList");
				serializer.flush();

				if (uploadExceptions) {
					SAX.UploadExceptions(sw.toString());
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Sends all `NewInspection` rows, except the one the receiver asked to ignore, as one
	 * `InspectionList`. The local `_id` goes out as TempId. No request is made when the table has
	 * no matching rows.
	 */
	private void CreateInspections() throws Exception {
		Log.d(TAG, "CreateInspections() called!");
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter sw = new StringWriter();
		serializer.setOutput(sw);
		
		boolean hasInspections = false;
		serializer.startDocument("utf-8", false);
		serializer.startTag(null, "InspectionList");

		Cursor c = null;
		try
		{
			Inspection.PointerType type;
			String pointerId;
			String query = "";

			query = newInspToIgnore > 0 ? 
						"SELECT _id, hProperty, hBuilding, hUnit, hAsset, hRoom, ContactId, hTemplate, InspectionEntity, InspectionType, RequestDate, ScheduledDate, ScheduledTime, Duration, Notes, UserDefined0,  UserDefined1,  UserDefined2,  UserDefined3,  UserDefined4, sContactIds FROM NewInspection WHERE _id <> " + newInspToIgnore :
						"SELECT _id, hProperty, hBuilding, hUnit, hAsset, hRoom, ContactId, hTemplate, InspectionEntity, InspectionType, RequestDate, ScheduledDate, ScheduledTime, Duration, Notes, UserDefined0,  UserDefined1,  UserDefined2,  UserDefined3,  UserDefined4, sContactIds FROM NewInspection";

			c = Global.ds.Read(query);
			if ((c != null) && (c.getCount() > 0)) {
				setSyncPropgressMessage(getString(R.string.uploading_new_inspections));
				while (c.moveToNext()) {
					hasInspections = true;

					serializer.startTag(null, "Inspection");
					writeElementString(serializer, "ScheduledDate", c.getString(c.getColumnIndex("ScheduledDate")));
					writeElementString(serializer, "ScheduledTime", c.getString(c.getColumnIndex("ScheduledTime")));
					writeElementString(serializer, "RequestedDate", c.getString(c.getColumnIndex("RequestDate")));
					writeElementString(serializer, "EstimatedDuration", c.getString(c.getColumnIndex("Duration")));

					type = Inspection.PointerType.int2Entity(c.getInt(c.getColumnIndex("InspectionEntity")));
					pointerId = "0";
					// The PointerId column depends on the entity type: a unit or due-diligence
					// unit sends hUnit, and types not listed send "0".
					if ((type == Inspection.PointerType.PROPERTY) || (type == Inspection.PointerType.DDPROPERTY)) {
						pointerId = c.getString(c.getColumnIndex("hProperty"));
					} else if (type == Inspection.PointerType.BUILDING) {
						pointerId = c.getString(c.getColumnIndex("hBuilding"));
					} else if ((type == Inspection.PointerType.UNIT) || (type == Inspection.PointerType.DDUNIT)) {
						pointerId = c.getString(c.getColumnIndex("hUnit"));
					} else if (type == Inspection.PointerType.ASSET) {
						pointerId = c.getString(c.getColumnIndex("hAsset"));
					} else if (type == Inspection.PointerType.ROOM) {
						pointerId = c.getString(c.getColumnIndex("hRoom"));
					}
					writeElementString(serializer, "PointerType", String.valueOf(type.intValue()));
					writeElementString(serializer, "PointerId", pointerId);
					writeElementString(serializer, "ContactId", c.getString(c.getColumnIndex("ContactId")));
					writeElementString(serializer, "InspectionType", c.getString(c.getColumnIndex("InspectionType")));
					writeElementString(serializer, "Templatehmy", c.getString(c.getColumnIndex("hTemplate")));
					writeElementString(serializer, "TempId", c.getString(c.getColumnIndex("_id")));
					writeElementString(serializer, "Notes", c.getString(c.getColumnIndex("Notes")));
					writeElementString(serializer, "UserDefined0", c.getString(c.getColumnIndex("UserDefined0")));
					writeElementString(serializer, "UserDefined1", c.getString(c.getColumnIndex("UserDefined1")));
					writeElementString(serializer, "UserDefined2", c.getString(c.getColumnIndex("UserDefined2")));
					writeElementString(serializer, "UserDefined3", c.getString(c.getColumnIndex("UserDefined3")));
					writeElementString(serializer, "UserDefined4", c.getString(c.getColumnIndex("UserDefined4")));

					// The contact id list is sent only to servers after 7.2.
					if(Global.webVersion.floatValue() > 7.2)
					{
						writeElementString(serializer, "ContactIds", c.getString(c.getColumnIndex("sContactIds")));
					}
					serializer.endTag(null, "Inspection");
				}
			}
		} finally {
			if (c != null)
				c.close();
		}

		serializer.endTag(null, "InspectionList");
		serializer.flush();
		if (hasInspections) {
			SAX.CreateInspections(sw.toString());
		}
	}
	
	private void AssignInspections() throws Exception {
		Log.d(TAG, "AssignInspections() called!");
		
		// When a list is queued under "InspectionsToAssign", only its first element is sent,
		// as-is. Otherwise the ids of `UnassignedInspection` rows with `bAssigned` set are sent
		// caret-joined, for example "7^9", without the ignored id.
		if((Global.asyncHelper.containsKey("InspectionsToAssign")) && (Global.asyncHelper.get("InspectionsToAssign").size() > 0)) 
		{
			SAX.AssignInspections((String)Global.asyncHelper.get("InspectionsToAssign").get(0));
		}
		else
		{
			Cursor c = null;
			String inspectionIds = "";

			String query = unassignedInspectionToIgnore > 0 ? "select hMy from UnassignedInspection where bAssigned <> 0 " + " AND hMy <> " + unassignedInspectionToIgnore :
								"select hMy from UnassignedInspection where bAssigned <> 0 ";
			try
			{
				c = Global.ds.Read(query);
				if ((c != null) && (c.getCount() > 0)) {
					setSyncPropgressMessage(getString(R.string.assigning_inspections) + " (" + c.getCount() + ")");

					StringBuilder sb = new StringBuilder();
					while (c.moveToNext()) {
						sb.append(c.getString(c.getColumnIndex("hMy")) + "^");
					}

					if (sb.length() > 0) {
						sb = sb.deleteCharAt(sb.length() - 1);
					}

					inspectionIds = sb.toString();

					if (inspectionIds.length() > 0)
						SAX.AssignInspections(inspectionIds);
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Uploads each inspection with a negative id in state 3 as its own Inspection document,
	 * including the cached template it was created from. For server 7.0 or later it applies the
	 * same accessible-property filter as the finalized upload.
	 */
	private void CreateLocallyCreatedInspections() throws Exception {
		Log.d(TAG, "CreateLocallyCreatedInspections() called!");

		String query = (Global.webVersion.floatValue() >= 7) ? 
						"select hMy from " + DataStoreHelper.DatabaseTable.INSPECTION.getName() + " where hMy < 0 and completed = 3" +" and hMy <> " +  finalizedInspToIgnore + " and (propertyCode in (select code from propsecurity inner join property on property.hMy = propsecurity.hMy) OR propertyCode in (select Code from ddProperty)) " : 
						"select hMy from " + DataStoreHelper.DatabaseTable.INSPECTION.getName() + " where hMy < 0 and completed = 3" +" and hMy <> " +  finalizedInspToIgnore;

		Long[] insectionIDs = Global.ds.getLongArray(query);
		if(insectionIDs.length > 0) {
			setSyncPropgressMessage(getString(R.string.uploading_new_inspections));
		}

		for (Long inspectionID : insectionIDs) {
			// Fresh maps per inspection ensure each document repeats the rating, responsibility
			// and observation systems it needs, even if an earlier document already sent them.
			writtenRatingSystems = new HashMap<Long, Boolean>();
			writtenRespSystems = new HashMap<Long, Boolean>();
			writtenObservationSystems = new HashMap<Long, Boolean>();

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter stringWriter = new StringWriter();
			serializer.setOutput(stringWriter);

			serializer.startDocument("utf-8", false);
			Inspection i = new Inspection(inspectionID.intValue());
			serializer.startTag(null, "Inspection");
			writeElementString(serializer, "TempId", String.valueOf(i.gethMy()));
			writeElementString(serializer, "PointerType", String.valueOf(i.getPointerType().intValue()));
			writeElementString(serializer, "PointerId", String.valueOf(i.getPointerId()));
			writeElementString(serializer, "ContactId", String.valueOf(i.getContactId()));
			writeElementString(serializer, "Templatehmy", String.valueOf(i.getTemplateHmy()));
			writeElementString(serializer, "InspectionType", i.getInspectionType());
			writeElementString(serializer, "RequestedDate", i.getRequestedDate());
			writeElementString(serializer, "ScheduledDate", i.getScheduledDate());
			writeElementString(serializer, "ScheduledTime", i.getScheduledTime());
			writeElementString(serializer, "EstimatedDuration", String.valueOf(i.getEstimatedDuration()));
			writeElementString(serializer, "Notes", i.getSchedulingNotes());
			writeElementString(serializer, "UserDefined0", i.getUserDefined0());
			writeElementString(serializer, "UserDefined1", i.getUserDefined1());
			writeElementString(serializer, "UserDefined2", i.getUserDefined2());
			writeElementString(serializer, "UserDefined3", i.getUserDefined3());
			writeElementString(serializer, "UserDefined4", i.getUserDefined4());
			if (Global.webVersion.floatValue() > 6.3 || Global.webVersion.equals(6.3F)) {
				writeElementString(serializer, "Bedrooms", String.valueOf(i.getBedrooms()));
				writeElementString(serializer, "StructureType", i.getStructureType());
				writeElementString(serializer, "YearBuilt", i.getYearBuilt());
				writeElementString(serializer, "Baths", String.valueOf(i.getBaths()));
				writeElementString(serializer, "MobilityAccess", String.valueOf(i.getMobilityAccess()));
				writeElementString(serializer, "HearingAccess", String.valueOf(i.getHearingAccess()));
				writeElementString(serializer, "VisualAccess", String.valueOf(i.getVisualAccess()));
			}

			if(Global.webVersion.floatValue() > 7.2)
			{
				// Ids are joined with "^" and the last character dropped: [4, 8] gives "4^8^",
				// then "4^8". The element is omitted when the inspection has no contacts.
				StringBuilder sb = new StringBuilder();
				Long[] contactIds = i.getContactIds();
				if(contactIds == null) {
					contactIds = new Long[0];
				}
				for(Long contactId: contactIds) {
					sb.append(contactId);
					sb.append("^");
				}
				if(contactIds.length > 0) {
					writeElementString(serializer, "ContactIds", sb.substring(0, sb.length() - 1));
				}
			}

			writeTemplate(serializer, i.gethMy());
			serializer.endTag(null, "Inspection");
			serializer.flush();
			SAX.CreateLocallyCreatedInspection(stringWriter.toString());
		}
	}

	/**
	 * Writes the cached template linked to the inspection through the template xref cache, then
	 * its detail tree from the detail whose ParentId is 0. With no cached header, or a failed root
	 * lookup, an empty Template element is written.
	 */
	private void writeTemplate(XmlSerializer serializer, int inspId) throws Exception {
		serializer.startTag(null, "Template");

		Cursor c = null;
		long cacheTemplateHeaderID = 0;
		try {
			String query = 
				"SELECT _id, hMy, hRootDetail, sName, sDescription, hTemplateType, iMaxLevel, hPropList, iRequireTenantSignature, iRequireInspectorSignature, iRequireWONotes " +
				"FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_HEADER_CACHE.getName() + " tc " +
				" inner join "+ DataStoreHelper.DatabaseTable.TEMPLATE_XREF_CACHE.getName() +" txr on tc._id = txr.TemplateId " +
				" where txr.hInspection = " + inspId;
			c = Global.ds.Read(query);
			if ((c != null) && (c.moveToFirst())) {
				cacheTemplateHeaderID = c.getLong(c.getColumnIndex("_id"));
				writeElementString(serializer, "hMy", c.getString(c.getColumnIndex("hMy")));
				writeElementString(serializer, "hRootDetail", c.getString(c.getColumnIndex("hRootDetail")));
				writeElementString(serializer, "sName", c.getString(c.getColumnIndex("sName")));
				writeElementString(serializer, "sDescription", c.getString(c.getColumnIndex("sDescription")));
				writeElementString(serializer, "hTemplateType", c.getString(c.getColumnIndex("hTemplateType")));
				writeElementString(serializer, "iMaxLevel", c.getString(c.getColumnIndex("iMaxLevel")));
				writeElementString(serializer, "hPropList", c.getString(c.getColumnIndex("hPropList")));
				writeElementString(serializer, "iRequireTenantSignature", c.getString(c.getColumnIndex("iRequireTenantSignature")));
				writeElementString(serializer, "iRequireInspectorSignature", c.getString(c.getColumnIndex("iRequireInspectorSignature")));
				writeElementString(serializer, "iRequireWONotes", c.getString(c.getColumnIndex("iRequireWONotes")));
			}
		} finally {
			if (c != null)
				c.close();
		}

		if (cacheTemplateHeaderID > 0) {
			long cacheRootDetailID = 0;
			try {
				cacheRootDetailID = Global.ds.getLong(
					"select _id from " + 
						DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName() +
					" where ParentId = 0 and TemplateId = ?",
					new String[] { String.valueOf(cacheTemplateHeaderID) });
			} catch (Exception ex) {
			}
			if (cacheRootDetailID > 0) {
				writeTemplateDetail(serializer, cacheRootDetailID, 1, 0);
			}
		}
		serializer.endTag(null, "Template");
	}

	/**
	 * Writes one cached detail as a flat `TemplateDetail` element, then any rating, responsibility
	 * or observation system it uses, then recurses into its children. Children get level + 1 and
	 * orders 1, 2, …; the root is level 1, order 0, so its first two children are level 2 with
	 * orders 1 and 2.
	 */
	private void writeTemplateDetail(XmlSerializer serializer, long cacheDetailId, int level, int order) throws Exception {
		long cacheRatingHeaderID = 0;
		long cacheRespHeaderID = 0;
		long cacheObservationHeaderID = 0;

		Cursor c = null;
		try {
			String query = 
				"SELECT RatingHeaderId, RespHeaderId, ObservationHeaderId, " + 
						" hMy, hParent, Name, ifnull(Description,'') Description, " + 
						" hRatingHeader, hObservationHeader, hRespHeader, " + 
						" sCriteria, bRequired, iTreeOrder " +
				" FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName() +
				" where _id = " + cacheDetailId;
			c = Global.ds.Read(query);
			if ((c != null) && (c.moveToFirst())) {
				cacheRatingHeaderID = c.getLong(c.getColumnIndex("RatingHeaderId"));
				cacheRespHeaderID = c.getLong(c.getColumnIndex("RespHeaderId"));
				cacheObservationHeaderID = c.getLong(c.getColumnIndex("ObservationHeaderId"));
	
				serializer.startTag(null, "TemplateDetail");
				writeElementString(serializer, "hMy", c.getString(c.getColumnIndex("hMy")));
				writeElementString(serializer, "hParentDetail", c.getString(c.getColumnIndex("hParent")));
				writeElementString(serializer, "Name", c.getString(c.getColumnIndex("Name")));
				writeElementString(serializer, "Description", c.getString(c.getColumnIndex("Description")));
				writeElementString(serializer, "hRatingHeader", c.getString(c.getColumnIndex("hRatingHeader")));
				writeElementString(serializer, "hRespHeader", c.getString(c.getColumnIndex("hRespHeader")));
				writeElementString(serializer, "hObservationHeader", c.getString(c.getColumnIndex("hObservationHeader")));
				writeElementString(serializer, "sCriteria", c.getString(c.getColumnIndex("sCriteria")));
				writeElementString(serializer, "iLevel", String.valueOf(level));
				writeElementString(serializer, "iOrder", String.valueOf(order));
				writeElementString(serializer, "iTreeOrder", c.getString(c.getColumnIndex("iTreeOrder")));
				writeElementString(serializer, "bRequired", c.getString(c.getColumnIndex("bRequired")));
				serializer.endTag(null, "TemplateDetail");
			}
		} finally {
			if (c != null)
				c.close();
		}

		// A system shared by several details is written only the first time it is met within the
		// current inspection's document.
		if (cacheRatingHeaderID > 0) {
			Boolean exists = writtenRatingSystems.get(cacheRatingHeaderID);
			if ((exists == null) || (!exists))  {
				writeRatingSystem(serializer, cacheRatingHeaderID);
				writtenRatingSystems.put(cacheRatingHeaderID, true);
			}
		}
		if (cacheRespHeaderID > 0) {
			Boolean exists = writtenRespSystems.get(cacheRespHeaderID);
			if ((exists == null) || (!exists)) {
				writeRespSystem(serializer, cacheRespHeaderID);
				writtenRespSystems.put(cacheRespHeaderID, true);
			}
		}
		if (cacheObservationHeaderID > 0) {
			Boolean exists = writtenObservationSystems.get(cacheObservationHeaderID);
			if ((exists == null) || (!exists)) {
				writeObservationSystem(serializer, cacheObservationHeaderID);
				writtenObservationSystems.put(cacheObservationHeaderID, true);
			}
		}

		Long[] ids = Global.ds.getLongArray("select _id from " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL_CACHE.getName() + " where ParentId = " + cacheDetailId);
		int i = 1;
		for (Long id : ids) {
			writeTemplateDetail(serializer, id.intValue(), level + 1, i);
			i++;
		}
	}

	/**
	 * Writes the cached rating header, then a `RatingItem` and `RatingXRef` pair per linked item.
	 * If the header row is missing, the xrefs carry an empty header hMy. Null range bounds are
	 * sent as empty strings.
	 */
	private void writeRatingSystem(XmlSerializer serializer, long cacheRatingHeaderID) throws Exception {
		String ratingHeaderHMy = "";
		Cursor c = null;
		try {
			String query = 
				"SELECT hMy, sName, sDescription, iRatingType " +
				" FROM " + DataStoreHelper.DatabaseTable.RATING_HEADER_CACHE.getName() +
				" where _id = " + cacheRatingHeaderID;
			c = Global.ds.Read(query);
			if ((c != null) && (c.moveToFirst())) {
				serializer.startTag(null, "RatingHeader");
				ratingHeaderHMy = c.getString(c.getColumnIndex("hMy"));
				writeElementString(serializer, "hMy", ratingHeaderHMy);
				writeElementString(serializer, "sName", c.getString(c.getColumnIndex("sName")));
				writeElementString(serializer, "sDescription", c.getString(c.getColumnIndex("sDescription")));
				writeElementString(serializer, "iRatingType", c.getString(c.getColumnIndex("iRatingType")));
				serializer.endTag(null, "RatingHeader");
			}
		} finally {
			if (c != null)
				c.close();
		}

		Cursor c1 = null;
		try {
			String query = 
				"SELECT hMy, sRatingValue, iBaseRating, iOrder, sBaseRangeMin, sBaseRangeMax " +
				" FROM " + DataStoreHelper.DatabaseTable.RATING_ITEM_CACHE.getName() + " ri " + 
				" inner join " + DataStoreHelper.DatabaseTable.RATING_XREF_CACHE.getName() + " on ri._id = hRatingItem " +
				" where hRatingHeader = " + cacheRatingHeaderID;
			c1 = Global.ds.Read(query);
			if ((c1 != null) && (c1.moveToFirst()))
			{
				do {
					String sBaseRangeMin = c1.getString(c1.getColumnIndex("sBaseRangeMin"));
					if (sBaseRangeMin == null)
						sBaseRangeMin = "";
					String sBaseRangeMax = c1.getString(c1.getColumnIndex("sBaseRangeMax"));
					if (sBaseRangeMax == null) {
						sBaseRangeMax = "";
					}

					String ratingItemHMy = c1.getString(c1.getColumnIndex("hMy"));
					serializer.startTag(null, "RatingItem");
					writeElementString(serializer, "hMy", ratingItemHMy);
					writeElementString(serializer, "sRatingValue", c1.getString(c1.getColumnIndex("sRatingValue")));
					writeElementString(serializer, "iBaseRating", c1.getString(c1.getColumnIndex("iBaseRating")));
					writeElementString(serializer, "sBaseRangeMin", sBaseRangeMin);
					writeElementString(serializer, "sBaseRangeMax", sBaseRangeMax);
					serializer.endTag(null, "RatingItem");
					
					serializer.startTag(null, "RatingXRef");
					writeElementString(serializer, "hRatingHeader", ratingHeaderHMy);
					writeElementString(serializer, "hRatingItem", ratingItemHMy);
					writeElementString(serializer, "iOrder", c1.getString(c1.getColumnIndex("iOrder")));
					serializer.endTag(null, "RatingXRef");
				}
				while (c1.moveToNext());
			}
		}
		finally
		{
			if (c1 != null)
				c1.close();
		}
	}
	
	/**
	 * Same header-then-item/xref-pairs layout as `writeRatingSystem`, for a cached responsibility
	 * system.
	 */
	private void writeRespSystem(XmlSerializer serializer, long cacheRespHeaderID)
			throws Exception {
		String respHeaderHMy = "";
		Cursor c = null;
		try {
			String query = 
				"SELECT hMy, sName, sDescription, hDefaultResp " +
				" FROM " + DataStoreHelper.DatabaseTable.RESP_HEADER_CACHE.getName() +
				" where _id = " + cacheRespHeaderID;
			c = Global.ds.Read(query);
			if ((c != null) && (c.moveToFirst())) {
				serializer.startTag(null, "RespHeader");
				respHeaderHMy = c.getString(c.getColumnIndex("hMy"));
				writeElementString(serializer, "hMy", respHeaderHMy);
				writeElementString(serializer, "sName", c.getString(c.getColumnIndex("sName")));
				writeElementString(serializer, "sDescription", c.getString(c.getColumnIndex("sDescription")));
				writeElementString(serializer, "hDefaultResp", c.getString(c.getColumnIndex("hDefaultResp")));
				serializer.endTag(null, "RespHeader");
			}
		} finally {
			if (c != null)
				c.close();
		}

		Cursor c1 = null;
		try {
			String query = 
				"SELECT hMy, sRespValue, iBaseResp, hRespItem, iOrder FROM " + 
				DataStoreHelper.DatabaseTable.RESP_ITEM_CACHE.getName() + " ri inner join " + 
				DataStoreHelper.DatabaseTable.RESP_XREF_CACHE.getName() + " on ri._id = hRespItem " +
				" where hRespHeader = " + cacheRespHeaderID;
			c1 = Global.ds.Read(query);
			if ((c1 != null) && (c1.moveToFirst())) {
				do {
					String respItemHMy = c1.getString(c1.getColumnIndex("hMy"));
					serializer.startTag(null, "RespItem");
					writeElementString(serializer, "hMy", respItemHMy);
					writeElementString(serializer, "sRespValue", c1.getString(c1.getColumnIndex("sRespValue")));
					writeElementString(serializer, "iBaseResp", c1.getString(c1.getColumnIndex("iBaseResp")));
					serializer.endTag(null, "RespItem");

					serializer.startTag(null, "RespXRef");
					writeElementString(serializer, "hRespHeader", respHeaderHMy);
					writeElementString(serializer, "hRespItem", respItemHMy);
					writeElementString(serializer, "iOrder", c1.getString(c1.getColumnIndex("iOrder")));
					serializer.endTag(null, "RespXRef");
				}
				while (c1.moveToNext());
			}
		}
		finally
		{
			if (c1 != null)
				c1.close();
		}
	}

	/**
	 * Same layout for a cached observation system, adding each item's work-order template, charge
	 * and photo-requirement fields.
	 */
	private void writeObservationSystem(XmlSerializer serializer, long cacheHeaderID)
			throws Exception {
		String obsHeaderHMy = "";
		Cursor c = null;
		try {
			String query =
					"SELECT hMy, sName, sDescription " +
							" FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_HEADER_CACHE.getName() +
							" where _id = " + cacheHeaderID;
			c = Global.ds.Read(query);
			if ((c != null) && (c.moveToFirst())) {
				serializer.startTag(null, "ObservationHeader");
				obsHeaderHMy = c.getString(c.getColumnIndex("hMy"));
				writeElementString(serializer, "hMy", obsHeaderHMy);
				writeElementString(serializer, "sName", c.getString(c.getColumnIndex("sName")));
				writeElementString(serializer, "sDescription", c.getString(c.getColumnIndex("sDescription")));
				serializer.endTag(null, "ObservationHeader");
			}
		} finally {
			if (c != null)
				c.close();
		}

		Cursor c1 = null;
		try {
			String query =
					"SELECT hMy, sObservationValue, hWorkOrderTemplate, hChargeCode, dChargeAmount, bVariableCharge, bRequirePhoto, hObservationItem, iOrder " +
					" FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_ITEM_CACHE.getName() + " oi inner join " +
					DataStoreHelper.DatabaseTable.OBSERVATION_XREF_CACHE.getName() + " on oi._id = hObservationItem " +
					" where hObservationHeader = " + cacheHeaderID;
			c1 = Global.ds.Read(query);
			if ((c1 != null) && (c1.moveToFirst())) {
				do {
					serializer.startTag(null, "ObservationItem");
					String obsItemHMy = c1.getString(c1.getColumnIndex("hMy"));
					writeElementString(serializer, "hMy", obsItemHMy);
					writeElementString(serializer, "sObservationValue", c1.getString(c1.getColumnIndex("sObservationValue")));
					writeElementString(serializer, "hWorkOrderTemplate", c1.getString(c1.getColumnIndex("hWorkOrderTemplate")));
					writeElementString(serializer, "hChargeCode", c1.getString(c1.getColumnIndex("hChargeCode")));
					writeElementString(serializer, "dChargeAmount", c1.getString(c1.getColumnIndex("dChargeAmount")));
					writeElementString(serializer, "bVariableCharge", c1.getString(c1.getColumnIndex("bVariableCharge")));
					writeElementString(serializer, "bRequirePhoto", c1.getString(c1.getColumnIndex("bRequirePhoto")));
					serializer.endTag(null, "ObservationItem");

					serializer.startTag(null, "ObservationXRef");
					writeElementString(serializer, "hObservationHeader", obsHeaderHMy);
					writeElementString(serializer, "hObservationItem", obsItemHMy);
					writeElementString(serializer, "iOrder", c1.getString(c1.getColumnIndex("iOrder")));
					serializer.endTag(null, "ObservationXRef");
				}
				while (c1.moveToNext());
			}
		}
		finally
		{
			if (c1 != null)
				c1.close();
		}
	}

	/**
	 * Sends the ids of positive-id inspections not in state 4, caret-joined. No call is made when
	 * there are none.
	 */
	private void VerifyInspections() throws Exception {
		Log.d(TAG, "VerifyInspections() called!");

		Cursor c = null;

		try{
			String query = "select hMy from Inspection where Completed <> 4 and hMy > 0";
			c = Global.ds.Read(query);
			if ((c != null) && (c.getCount() > 0)) {
				setSyncPropgressMessage(getString(R.string.verifying_inspections));

				StringBuilder sb = new StringBuilder();
				while (c.moveToNext()) {
					sb.append(c.getString(c.getColumnIndex("hMy")) + "^");
				}
	
				if (sb.length() > 0) {
					sb = sb.deleteCharAt(sb.length() - 1);
				}
	
				String inspectionIds = sb.toString();
	
				if (inspectionIds.length() > 0)
					SAX.VerifyInspections(inspectionIds);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Gathers contact ids from Inspection and InspectionXContact into one caret list. `DISTINCT`
	 * applies only within each query, so a contact in both appears twice, e.g. "5^9^5". The first
	 * cursor is closed before the variable is reused; `finally` closes the second.
	 */
	private void GetTenantInfo() throws Exception {
		Log.d(TAG, "GetTenantInfo() called!");

		StringBuilder sb = new StringBuilder();
		Cursor c = null;
		try {
			// Loading tenant info based on Inspection entity
			c = Global.ds.Read("select DISTINCT ContactId from Inspection where ContactId <> 0");
			if ((c != null) && (c.getCount() > 0)) {
				while (c.moveToNext()) {
					sb.append(c.getString(c.getColumnIndex("ContactId")) + "^");
				}
			}
			if (c != null)
				c.close();

			// Loading tenant info based on InspectionXContact entity
			c = Global.ds.Read("select DISTINCT hContact from InspectionXContact where hContact <> 0");
			if ((c != null) && (c.getCount() > 0)) {
				while (c.moveToNext()) {
					sb.append(c.getString(c.getColumnIndex("hContact")) + "^");
				}
			}

			if (sb.length() > 0) {
				sb = sb.deleteCharAt(sb.length() - 1);
			}

			String contactIds = sb.toString();

			if (contactIds.length() > 0){
				setSyncPropgressMessage(getString(R.string.getting_tenants_info));
				SAX.GetTenantInfo(contactIds);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Sends ids of every inspection not in state 4, negative ids included, unlike
	 * `VerifyInspections`, which requires positive ids.
	 */
	private void GetPHAInfo() throws Exception {
		Log.d(TAG, "GetPHAInfo() called!");

		StringBuilder sb = new StringBuilder();
		Cursor c = null;

		try{
			c = Global.ds.Read("select hMy from Inspection where Completed <> 4");
			if ((c != null) && (c.getCount() > 0)) 
			{
				setSyncPropgressMessage(getString(R.string.getting_pha_info));
	
				while (c.moveToNext()) 
				{
					sb.append(c.getString(c.getColumnIndex("hMy")) + "^");
				}
	
				if (sb.length() > 0) {
					sb = sb.deleteCharAt(sb.length() - 1);
				}
	
				String inspectionIds = sb.toString();
	
				if (inspectionIds.length() > 0){
					SAX.GetPHAInfo(inspectionIds);
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Uploads every `UnitPHAInfo` row with `isChanged` set. Those rows are also the ones the
	 * merges above leave untouched.
	 */
	private void UpdatePHAInfo() throws Exception {
		Log.d(TAG, "UpdatePHAInfo() called!");

		Cursor c = null;
		try{
			c = Global.ds.Read("SELECT hMy, NumBedrooms, StructureType, YearBuilt FROM UnitPHAInfo WHERE isChanged <> 0");
			if((c != null) && (c.getCount() > 0)) 
			{
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter sw = new StringWriter();
				serializer.setOutput(sw);
	
				boolean uploadPHAInfo = false;
				serializer.startDocument("utf-8", false);
				serializer.startTag(null, "PHAInfo");
				setSyncPropgressMessage(getString(R.string.updating_pha_info));
				while (c.moveToNext()) 
				{
					Log.d(TAG, "UpdatePHAInfo(): PHAUnit hMy: " + c.getString(c.getColumnIndex("hMy")));
					uploadPHAInfo = true;
					serializer.startTag(null, "PHAUnit");
					writeElementString(serializer, "hMy", c.getString(c.getColumnIndex("hMy")));
					writeElementString(serializer, "NumBedrooms", c.getString(c.getColumnIndex("NumBedrooms")));
					writeElementString(serializer, "StructureType", c.getString(c.getColumnIndex("StructureType")));
					writeElementString(serializer, "YearBuilt", c.getString(c.getColumnIndex("YearBuilt")));
					serializer.endTag(null, "PHAUnit");
				}
				serializer.endTag(null, "PHAInfo");
				serializer.flush();
	
				if (uploadPHAInfo) {
					SAX.UpdatePHAInfo(sw.toString());
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Sends the distinct template ids in `TEMPLATE_DETAIL`. With no rows, the joined string is
	 * empty and is still sent.
	 */
	private void VerifyInspectionTemplates() throws Exception {
		Log.d(TAG, "VerifyInspectionTemplates() called!");

		setSyncPropgressMessage(getString(R.string.verifying_inspection_templates));

		String innerQuery = "SELECT DISTINCT hTemplate FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName();
        Long[] templateIDs = Global.ds.getLongArray(innerQuery);
        String ids = TextUtils.join("^", templateIDs);
        SAX.VerifyInspectionTemplates(ids.toString());
    }

	/**
	 * Requests the same distinct template id list. This method sets none of the counters or
	 * request dates used elsewhere.
	 */
	private void getInspectionTemplates() throws Exception {
        Log.d(TAG, "SAX.GetInspectionTemplates() called!");

        setSyncPropgressMessage(getString(R.string.loading_inspection_templates));
	
		String innerQuery = "SELECT DISTINCT hTemplate FROM " + DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName();
        Long[] ids = Global.ds.getLongArray(innerQuery);
		SAX.GetInspectionTemplates(TextUtils.join("^", ids));
    }

	private void GetOwnerInfo() throws Exception {
		Log.d(TAG, "GetOwnerInfo() called!");
		Cursor c = null;

		try {
			// Loading owner info based on Inspection entity
			StringBuilder query = new StringBuilder(); 
			// Unit ids come from PointerType 4 rows directly, and from rows of types 28 and 567
			// joined to Asset and Room, using their nonzero `hUnit`.
			query.append("SELECT DISTINCT PointerId UnitId ");
			query.append("FROM Inspection ");
			query.append("WHERE PointerType = 4 ");
			query.append("UNION ");
			query.append("SELECT DISTINCT a.hUnit UnitId ");
			query.append("FROM Asset a INNER JOIN Inspection i ON a.Id = i.PointerId ");
			query.append("WHERE i.PointerType = 28 AND a.hUnit <> 0 ");
			query.append("UNION ");
			query.append("SELECT DISTINCT r.hUnit UnitId ");
			query.append("FROM Room r INNER JOIN Inspection i ON r.Id = i.PointerId ");
			query.append("WHERE i.PointerType = 567 AND r.hUnit <> 0 ");

			c = Global.ds.Read(query.toString());
			if ((c != null) && (c.getCount() > 0)) {
				setSyncPropgressMessage(getString(R.string.getting_owners_info));
				StringBuilder sb = new StringBuilder();
				while (c.moveToNext()) {
					sb.append(c.getString(c.getColumnIndex("UnitId")) + "^");
				}

				if (sb.length() > 0) {
					sb = sb.deleteCharAt(sb.length() - 1);
				}

				String unitIds = sb.toString();

				if (unitIds.length() > 0){
					SAX.GetOwnerInfo(unitIds);
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Sends the local due-diligence property and unit ids, and skips the call only when both lists
	 * are empty.
	 */
	private void VerifyDDPropertiesAndDDUnits() throws Exception {
        Log.d(TAG, "VerifyDDPropertiesAndDDUnits() called!");

		String ddPIDs = TextUtils.join("^", Global.ds.getLongArray("SELECT hMy FROM " + DataStoreHelper.DatabaseTable.DDPROPERTY.getName()));
		String ddUIDs = TextUtils.join("^", Global.ds.getLongArray("SELECT hMy FROM " + DataStoreHelper.DatabaseTable.DDUNIT.getName()));
		if ((ddPIDs.length() > 0) || (ddUIDs.length() > 0)){
		    SAX.VerifyDDPropertiesAndDDUnits(ddPIDs, ddUIDs);
        }
    }
	
	/**
	 * Counts inspections that are new or changed. `query1` keeps `TEMP` inspections not completed
	 * locally that match no pending local row in every column. `query2` does the same for details.
	 * The union counts each inspection id once. Example: 11 is new, and 10 is identical but one
	 * detail changed, so the count is 2.
	 */
	private long getNumOfLoadedInspections() throws Exception {
		String query1 = "SELECT " + Inspection.getColNameForSQL() + " FROM InspectionTEMP WHERE hMy NOT IN (SELECT hMy FROM Inspection WHERE Completed <> 0) ";
		query1 += "EXCEPT ";
		query1 += "SELECT " + Inspection.getColNameForSQL() + " FROM Inspection WHERE Completed = 0 ";

		String query2 = "SELECT " + InspDetail.getColNameForSQL() + " FROM InspectionDetailTEMP WHERE hInspection NOT IN ";
		query2 += "(SELECT hMy FROM Inspection WHERE Completed <> 0) ";
		query2 += "EXCEPT ";
		query2 += "SELECT " + InspDetail.getColNameForSQL() + " FROM InspectionDetail WHERE hInspection NOT IN ";
		query2 += "(SELECT hMy FROM Inspection WHERE Completed <> 0) ";

		String query = "SELECT COUNT(inspectionId) FROM ( ";
		query += 	"SELECT hMy inspectionId FROM ( " + query1 + ") ";
		query += 	"UNION ";
		query += 	"SELECT DISTINCT hInspection inspectionId FROM ( " + query2 + ") ";
		query += ") ";
		long num = Global.ds.getLong(query, null);
		return num;
	}
	
	/**
	 * Queues the same long toast twice, so the message stays visible for about two long-toast
	 * periods.
	 */
	private void ToastMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	
	/**
	 * Registered without its own handler, so `onReceive` runs on the main thread. A missing
	 * ScheduledDate extra resets the date to today. The ignore extras default to 0, which clears
	 * the exclusion.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("evremex.Android.Inspections.ScheduledDate")) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(intent.getStringExtra("ScheduledDate") == null) {
							SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							ScheduledDate = fmt.format(Calendar.getInstance().getTime());
						} else {
							ScheduledDate = intent.getStringExtra("ScheduledDate");
						}
					}
				});
			} else if (action.equals("evremex.Android.Inspections.RequestState")) {
				// Replays `lastBroadcast`, so a listener that registered late learns whether a
				// sync is running, finished or ended in logout.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// resend the last sync state broadcast to the requester
						SendBroadcast(lastBroadcast);
					}
				});
			} else if (action.equals("evremex.Android.Inspections.IgnoreNewInspection")){
				newInspToIgnore = intent.getLongExtra("newInspToIgnore", 0);
			} else if (action.equals("evremex.Android.Inspections.IgnoreUnassignedInspection")) {
				unassignedInspectionToIgnore = intent.getLongExtra("unassignedInspectionToIgnore", 0);
			} else if (action.equals("evremex.Android.Inspections.IgnoreFinalizedInspection")) {
				finalizedInspToIgnore = intent.getLongExtra("finalizedInspToIgnore", 0);			
			}

		}
	};

	/**
	 * Worker thread for one run. It maps stop exceptions to a Logout or exit broadcast and other
	 * failures to a logged toast. It then builds the problem report and, on normal completion,
	 * posts the summary, notification, sound and next timer to the main thread.
	 */
	private class SyncThread extends Thread {
		/**
		 * Set when a stop exception already posted the Logout or exit broadcast, so the checks
		 * after the catch blocks do not send it twice.
		 */
		private boolean isLogaoutOrExitBroadcastSent;
		private boolean isPartialSync;
		public void setPartialSync(boolean isPartialSync){
			this.isPartialSync = isPartialSync;
		}
		@Override
		public void run() {
			boolean isSyncSuccess = true;
			try {
				Log.d(TAG, "DoSyncReST() called!");

				isLogaoutOrExitBroadcastSent = false;

				if(isPartialSync){
					AssignInspectionsRest();
				}else{
					DoSyncReST();
				}
			}
			catch(StopSAXException e){
				isSyncSuccess = false;
				isLogaoutOrExitBroadcastSent = true;
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(Global.isLogout) {
							SendBroadcast("evremex.Android.Inspections.Logout");
						}
						else if (Global.isExit) {
							SendBroadcast(Global.exitingActivityActionName);
						}
					}
				});
			}
			catch(StopSyncException e) {
				isSyncSuccess = false;
				isLogaoutOrExitBroadcastSent = true;
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(Global.isLogout) {
							SendBroadcast("evremex.Android.Inspections.Logout");
						}
						else if (Global.isExit) {
							SendBroadcast(Global.exitingActivityActionName);
						}
					}
				});
			}
			catch(final Exception ex){
				isSyncSuccess = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String exMsg = "SyncThread Error: " + ex.getMessage();

						// Lost-connection failures are toasted but not written to the exception
						// log.
						if(!ex.getMessage().equals(internetConnectionIsNotAvailableMsg)) {
							Common.Utils.logException(exMsg, ex);
						}

						Log.e(TAG, exMsg);
						ToastMessage(exMsg);
					}
				});
			}

			// Drops one trailing newline from the server-side report, then adds a heading line
			// before it.
			if(Global.updateInspectionsReport.length() > 0) {
				if (Global.updateInspectionsReport.endsWith("\n")) {
					Global.updateInspectionsReport = Global.updateInspectionsReport.substring(0, Global.updateInspectionsReport.length() - 1);
				}
				Global.updateInspectionsReport = "Inspections finalize problems:" + "\n" + Global.updateInspectionsReport;
			}
			if(finalizedInspectionsExceptionsMessages.length() > 0) {
				if (Global.updateInspectionsReport.length() > 0) {
					Global.updateInspectionsReport += "\n\n";
				}

				// Cuts the collected errors at the last newline, removing only the trailing one: "
				// * a\n * b\n" becomes " * a\n * b".
				int lastNewLinePos = finalizedInspectionsExceptionsMessages.lastIndexOf("\n");
				if (lastNewLinePos == -1) {
					lastNewLinePos = finalizedInspectionsExceptionsMessages.length();
				}
				Global.updateInspectionsReport += "Upload inspections errors:" + "\n" + finalizedInspectionsExceptionsMessages.substring(0, lastNewLinePos);
			}

			if(Global.isLogout && isLogaoutOrExitBroadcastSent == false) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						SendBroadcast("evremex.Android.Inspections.Logout");
					}
				});
			}
			else if(Global.isExit && isLogaoutOrExitBroadcastSent == false) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						SendBroadcast(Global.exitingActivityActionName);
					}
				});
			}
			else if(!(Global.isLogout || Global.isExit)) {
				final boolean _isSyncSuccess = isSyncSuccess;
				handler.post(new Runnable(){
					@Override
					public void run() {
						StringBuilder message = new StringBuilder();

						Log.d(TAG, "i: " + numInspectionsLoaded + ", p: " + numPropertiesUpdated + ", ddp: " + numDDPropertiesUpdated + ", t: " + numTemplatesSynced + ", f: " + numInspectionsFinalized + ", a: " + numInspectionsAssigned);

						// The result text is built only when the run succeeded and some counter is
						// above zero. A failed run keeps the empty message, so no notification is
						// posted.
						if (_isSyncSuccess && (numInspectionsLoaded > 0 || numPropertiesUpdated > 0 || numDDPropertiesUpdated > 0 || numTemplatesSynced > 0 || numInspectionsFinalized > 0 || numInspectionsAssigned > 0))
						{
							StringBuilder sb = new StringBuilder();
							if (numInspectionsLoaded > 0) {
								sb.append(getString(R.string.inspections_added_, numInspectionsLoaded));
								message.append("i: " + numInspectionsLoaded);
							}
							if (numPropertiesUpdated > 0) {
								if (sb.toString().length() > 0) {
									sb.append("\n");
								}
								sb.append(getString(R.string.properties_updated_, numPropertiesUpdated));
								if (message.toString().length() > 0) {
									message.append(", ");
								}
								message.append("p: " + numPropertiesUpdated);
							}
							if (numDDPropertiesUpdated > 0) {
								if (sb.toString().length() > 0) {
									sb.append("\n");
								}
								sb.append(getString(R.string.due_diligence_properties_updated_, numDDPropertiesUpdated));
								if (message.toString().length() > 0) {
									message.append(", ");
								}
								message.append("p: " + numDDPropertiesUpdated);
							}
							if (numTemplatesSynced > 0) {
								if (sb.toString().length() > 0) {
									sb.append("\n");
								}
								sb.append(getString(R.string.templates_synced_, numTemplatesSynced));
								if (message.toString().length() > 0) {
									message.append(", ");
								}
								message.append("t: " + numTemplatesSynced);
							}
							if (numInspectionsFinalized > 0) {
								if (sb.toString().length() > 0) {
									sb.append("\n");
								}
								sb.append(getString(R.string.inspections_finalized_, numInspectionsFinalized));
								if (message.toString().length() > 0) {
									message.append(", ");
								}
								message.append("f: " + numInspectionsFinalized);
							}
							if (numInspectionsAssigned > 0) {
								if (sb.toString().length() > 0) {
									sb.append("\n");
								}
								sb.append(getString(R.string.inspections_assigned_, numInspectionsAssigned));
								if (message.toString().length() > 0) {
									message.append(", ");
								}
								message.append("f: " + numInspectionsAssigned);
							}

							syncResultsMessage = getString(R.string.sync_result) + "\n" + sb.toString();
						}

						Global.isInitialOrManualSync = false;
						SendBroadcast("evremex.Android.Inspections.SyncCompleted");
						syncMonitor.setIsSynchronizing(false);

						Log.d(TAG,"Global.config.autoSyncTime: "+ Global.config.autoSyncTime);
						DoTimedSync(Global.config.autoSyncTime);

						// The compact summary in `message` is non-empty only when a counter was
						// added above, so unchanged runs post no notification.
						if(message.toString().length() > 0) {
							Intent intentUsers = new Intent(getBaseContext(), LoginScreen.class);
							PendingIntent usersIntent = PendingIntent.getActivity(getBaseContext(), 0, intentUsers, PendingIntent.FLAG_IMMUTABLE);

							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext())
									.setTicker(getString(R.string.sync_result))
									.setAutoCancel(true);

							mBuilder.setContentIntent(usersIntent)
									.setContentTitle(getString(R.string.sync_result))
									.setContentText(message);

							// this kind of icon is "Android Notification Icon Colour-only Guidelines"
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								mBuilder.setSmallIcon(R.drawable.notif_small_icon);
							} else {
								mBuilder.setSmallIcon(R.drawable.app_icon);
							}

							Notification note = mBuilder.build();

							NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.notify(SYNC_NOTIFICATION_ID, note);
						}

						// The loaded-inspection counter is read and reset through
						// `Global.service`. Resetting it means one download triggers the alert
						// once.
						if(Global.service.numInspectionsLoaded > 0) {
							Global.service.numInspectionsLoaded = 0;

							AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
							if(audioManager != null) {
								int ringerMode = audioManager.getRingerMode();
								// Normal ringer mode plays the default notification sound and
								// vibrates; vibrate mode only vibrates; silent mode does neither.
								// The pattern waits 0 ms, vibrates 500, pauses 250 and vibrates
								// 500; -1 means no repeat.
								if(ringerMode == AudioManager.RINGER_MODE_NORMAL)	// silent vs normal
								{
									Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Ringtone r = RingtoneManager.getRingtone(getBaseContext().getApplicationContext(), notification);
									if(r != null) {
										r.play();
									}

									Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
									if(v != null) {
										v.vibrate(new long[]{ 0, 500, 250, 500 }, -1);
									}
								}
								if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) // vibrate vs silent
								{
									Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
									if(v != null) {
										v.vibrate(new long[]{ 0, 500, 250, 500 }, -1);
									}
								}
							}
						}
					}
				});
			}
			// Cleared on every exit path, including logout, exit and failure. This happens on the
			// worker thread right away, before the posted summary runs.
			syncMonitor.setIsSynchronizing(false);
		}
	}

	/**
	 * Test-and-set guard for the running flag. Both methods are synchronized, so the main thread
	 * and the worker see one consistent value.
	 */
	public final class SynchronizationMonitor {

		private boolean isSynnchronizing = false;

		/**
		 * Returns true only when it changes false to true, and always when clearing. A second
		 * `setIsSynchronizing(true)` during a run returns false, which makes the timer callback
		 * reschedule instead of starting another thread.
		 */
		public synchronized boolean setIsSynchronizing(boolean isSynnchronizing){
			if(isSynnchronizing)
			{
				if(!this.isSynnchronizing){
					this.isSynnchronizing = isSynnchronizing;
					return true;
				}
			}
			else
			{
				this.isSynnchronizing = isSynnchronizing;
				return true;
			}
			return false;
		}

		public synchronized boolean isSynchronizing(){
			return isSynnchronizing;
		}
	}

	public class SyncBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}

	public String getLastBroadcast(){
		return this.lastBroadcast;
	}

	/**
	 * Broadcasts progress text in the "Message" extra, restricted to this package. It is called
	 * from the worker thread during a run.
	 */
	public void setSyncPropgressMessage(String message){
		Log.d(TAG, "setSyncPropgressMessage: " + message);
		Intent intent = new Intent("evremex.Android.Inspections.SyncProgressMessage");
		intent.setPackage(getPackageName());
		intent.putExtra("Message", message);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncBinder;
	}
}
