/*
 * Records, plays back and deletes one voice note, stored as an AMR file under Global.voicePath and
 * named from two integer fragment arguments. A recording always goes to a "_temp" file. When it
 * stops, AddVoiceNotes loads that file, shows the play and delete buttons and writes its duration
 * to the label. A Handler-driven runnable refreshes an elapsed mm:ss label every second while
 * recording or playing. The recorder, the player and the recording flag are static, so they are
 * shared by every instance. onPause stops an active recording, and onDestroy stops both recording
 * and playback and then deletes only the temp file.
 */
package evremex.Android.Inspections;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class TabAudio extends Fragment implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "evremex.Android.Inspections.TabAudio";
	/**
	 * Captured in onCreate and used to show the overwrite dialog through its fragment manager.
	 */
	private FragmentActivity 	mActivity = null;

	private Button btnPlayVoice;
	private Button btnRecordVoice;
	private Button btnDeleteVoice;
	private TextView lblVoiceDuration;

	/**
	 * File name, relative to Global.voicePath, last loaded by AddVoiceNotes; startPlayback and
	 * setAudioFileLength both open this file, and it stays empty until a recording is found.
	 */
	private String mOldAudioFileName = "";

	/**
	 * Start time shared by the recording timer and the playback timer; updateTimerView measures
	 * elapsed time from it.
	 */
	private long 	mStartTime;
	/**
	 * hInspection and hDetail come from the "hMy" and "hSingle" arguments and make up both file
	 * names.
	 */
	private int 	hInspection;
	private int 	hDetail;

	/**
	 * Stays null while no recording has been loaded; onCreateView uses that to hide play and
	 * delete.
	 */
	private byte[] 	mVoiceData;

	/**
	 * Non-null only between reallyStartRecording and stopRecording.
	 */
	public static MediaRecorder recorder;

	/**
	 * Chooses whether the record button stops or starts, and keeps the timer rescheduling while it
	 * is true.
	 */
	public static boolean isRecordingInProgress;

	/**
	 * Set in onCreate; for example hInspection 12 and hDetail 3 give "12_3_temp.amr" and
	 * "12_3.amr".
	 */
	private String 	mTemporaryAudioFileName = "";
	private String 	mSavedAudioFileName = "";

	/**
	 * Non-null means playback is running, and startPlayback uses that as its play/stop toggle.
	 */
	private static MediaPlayer mPlayer;

	private boolean mIsPlayback = false;

	/**
	 * The runnable calls updateTimerView, which reposts it, so removing its callbacks is what ends
	 * the loop.
	 */
	private Handler mHandler = new Handler();
	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_audio, container, false);
		/************ VOICE NOTES ***************************************************************/
		btnPlayVoice = (Button) v.findViewById(R.id.btnPlay);
		lblVoiceDuration=(TextView) v.findViewById(R.id.lblVoiceBytes);

		btnRecordVoice = (Button) v.findViewById(R.id.btnRecordVoice);
		btnRecordVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While recording, a click stops it. Otherwise recording starts at once if no file
				// exists, and a confirmation dialog is shown first if one does.
				if(isRecordingInProgress) {
					stopRecording();
				} else {
					if (GetAudioFileName().length() == 0) {
						mStartTime = System.currentTimeMillis();
						// createTempFile deletes and recreates the temp file and returns its name;
						// play and delete are hidden until recording stops.
						startRecording(createTempFile(mTemporaryAudioFileName));
						btnRecordVoice.setText(R.string.btnStop);
						btnPlayVoice.setVisibility(View.GONE);
						btnDeleteVoice.setVisibility(View.GONE);
					}	else {
						final CustomDialogFragment customDialogFragment = new CustomDialogFragment();
						customDialogFragment.setMessage(getString(R.string.overwrite_the_recording_));

						customDialogFragment.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										mStartTime = System.currentTimeMillis();
										startRecording(createTempFile(mTemporaryAudioFileName));
										btnRecordVoice.setText(R.string.btnStop);
										btnPlayVoice.setVisibility(View.GONE);
										btnDeleteVoice.setVisibility(View.GONE);
									}
								});

						customDialogFragment.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								});

						// The negative button does nothing, so declining just closes the dialog
						// and keeps the existing file.
						customDialogFragment.show(mActivity.getSupportFragmentManager(), "overwrite_dialog_fragment");
					}
				}
			}
		});
		btnDeleteVoice = (Button) v.findViewById(R.id.btnDeleteVoice);
		btnDeleteVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both the temp file and the saved file are removed; mVoiceData and
				// mOldAudioFileName are not reset here.
				btnPlayVoice.setVisibility(View.GONE);
				btnDeleteVoice.setVisibility(View.GONE);
				deleteVoiceFile(mTemporaryAudioFileName);
				deleteVoiceFile(mSavedAudioFileName);
				lblVoiceDuration.setText(R.string.noVoiceRecorded);
				btnRecordVoice.setVisibility(View.VISIBLE);
			}
		});

		// Smaller text and padding for French, Spanish, Portuguese, Dutch and German
		String language = Locale.getDefault().getISO3Language();
		// These are ISO 639-2 three-letter codes. Matching languages get a smaller text dimension
		// and half the horizontal padding, for example 16 px left padding becomes 8.
		if (language.equalsIgnoreCase("fra") ||
				language.equalsIgnoreCase("spa") || language.equalsIgnoreCase("por") ||
				language.equalsIgnoreCase("nld") || language.equalsIgnoreCase("deu")) {

			btnPlayVoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
			btnRecordVoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
			btnDeleteVoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_Small_SilverGray));
			btnPlayVoice.setPadding(btnPlayVoice.getPaddingLeft() / 2, btnPlayVoice.getPaddingTop(), btnPlayVoice.getPaddingRight() / 2, btnPlayVoice.getPaddingBottom());
			btnRecordVoice.setPadding(btnRecordVoice.getPaddingLeft() / 2, btnRecordVoice.getPaddingTop(), btnRecordVoice.getPaddingRight() / 2, btnRecordVoice.getPaddingBottom());
			btnDeleteVoice.setPadding(btnDeleteVoice.getPaddingLeft() / 2, btnDeleteVoice.getPaddingTop(), btnDeleteVoice.getPaddingRight() / 2, btnDeleteVoice.getPaddingBottom());
		}

		// The names are empty only if onCreate failed. GetAudioFileName prefers the temp file over
		// the saved one, and loading it enables play.
		if (mTemporaryAudioFileName.length() > 0) {
			mOldAudioFileName = GetAudioFileName();
			if (mOldAudioFileName.length() > 0) {
				AddVoiceNotes(mOldAudioFileName);
			}
		}

		if(mVoiceData==null){ //No Voice Notes were added
			lblVoiceDuration.setText(R.string.noVoiceRecorded);
			btnPlayVoice.setVisibility(View.GONE);
			btnDeleteVoice.setVisibility(View.GONE);
		}

		// A finalized inspection is view-only: record and delete are hidden whatever was loaded
		// above.
		if(Global.viewFinalizedInspection)
		{
			btnRecordVoice.setVisibility(View.GONE);
			btnDeleteVoice.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			Log.d(TAG, "Activity state: onCreate()");
			super.onCreate(savedInstanceState);
			mActivity = getActivity();

			Bundle extras = getArguments();

			// Missing arguments are caught below, logged and alerted; the file names then stay
			// empty, so onCreateView and onResume load nothing.
			if (extras == null)
				throw new Exception("Invalid Inspection ID");

			hInspection = extras.getInt("hMy");
			hDetail = extras.getInt("hSingle");

			mTemporaryAudioFileName = hInspection + "_" + hDetail + "_temp.amr";
			mSavedAudioFileName = hInspection + "_" + hDetail + ".amr";
		} catch (Exception ex) {
			String msg = "Error loading Audio tab: " + ex.getMessage();
			Common.Utils.logException(msg, ex);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(getActivity(), msg, true);
		}
	}

	/**
	 * The temp file wins over the saved file, and "" is returned when neither exists.
	 */
	private String GetAudioFileName() {

		File audioFile = new File(Global.voicePath + mTemporaryAudioFileName);

		if (audioFile.exists()) {
			return mTemporaryAudioFileName;
		} else {
			File savedFile = new File(Global.voicePath + mSavedAudioFileName);
			if (savedFile.exists()) {
				return mSavedAudioFileName;
			} else{
				return "";
			}
		}
	}

	@Override
	public void onPause() {
		// Stopping here finishes the file and loads it before the fragment leaves the foreground,
		// and it frees the shared recorder.
		if(recorder != null && isRecordingInProgress) {
			stopRecording();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		// Reloads a temp recording if one exists, refreshing the buttons and the duration label.
		if (mTemporaryAudioFileName.length() > 0) {
			if (new File(Global.voicePath + mTemporaryAudioFileName).exists()) {
				AddVoiceNotes(mTemporaryAudioFileName);
			}
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "state: onDestroy()");

		// Recording and playback are stopped before the timer is removed and the temp file
		// deleted, so an unsaved recording is discarded when the fragment is destroyed.
		stopRecording();
		stopPlayback();
		mHandler.removeCallbacks(mUpdateTimer);
		deleteVoiceFile(mTemporaryAudioFileName);

		super.onDestroy();
	}

	private void deleteVoiceFile(String filename) {
		File audioFileToBeDeleted = new File(Global.voicePath + filename);
		if (audioFileToBeDeleted.exists()) {
			audioFileToBeDeleted.delete();
		}
	}

	/**
	 * Any existing file is deleted first so recording starts from an empty file; "" is returned if
	 * creation fails.
	 */
	private String createTempFile(String filename) {
		String tmpFilename = "";

		File tmpFile = new File(Global.voicePath + filename);

		if (tmpFile.exists()) {
			tmpFile.delete();
		}

		try {
			tmpFile.createNewFile();
			tmpFilename = tmpFile.getName();
		} catch (IOException ex) {
			String msg = "Unable to create voice recording: " + ex.getMessage();
			Common.Utils.logException(msg, ex);
			Common.ysiDialog.Alert(getActivity(), msg, false);
		}
		return tmpFilename;
	}

	private void startRecording(String inputFileName) {
		Boolean startRecording = false;

		// From API 23 on, RECORD_AUDIO is a runtime permission. If it is granted, recording
		// starts. If a rationale is due, only an alert is shown. Otherwise the file name is kept
		// and permission is requested, and onRequestPermissionsResult resumes the start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.RECORD_AUDIO)) {
					Common.ysiDialog.Alert(getActivity(), "Please, give permission to use the device Microphone to record audio.", false);
				} else {
					mRecordingAudioFileName = inputFileName;
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
				}
			} else {
				startRecording = true;
			}
		} else {
			startRecording = true;
		}

		if (startRecording){
			reallyStartRecording(inputFileName);
		}
	}

	/**
	 * Request code that onRequestPermissionsResult matches to resume recording.
	 */
	private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1000;

	/**
	 * Keeps the target file name across the asynchronous permission request.
	 */
	private String mRecordingAudioFileName = "";

	private void reallyStartRecording(String audioFileName) {
		// An existing recorder means a recording is already running, so a second start does
		// nothing.
		if (recorder == null) {
			// The flag and timer are set before prepare, and the failure branch below undoes both.
			isRecordingInProgress = true;
			mHandler.postDelayed(mUpdateTimer, 0);
			updateTimerView();

			recorder = new MediaRecorder();
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder arg0, int what, int arg2) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			// 3GPP container with AMR narrowband, capped at 120000 ms (two minutes); when the cap
			// is reached, the info listener above calls stopRecording.
			recorder.setOutputFile(Global.voicePath + audioFileName);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setMaxDuration(120000);

			try {
				recorder.prepare();
			} catch (IOException e) {
				// Releasing and nulling the recorder on failure lets a later attempt pass the null
				// guard.
				recorder.reset();
				recorder.release();
				recorder = null;
				isRecordingInProgress = false;
				mHandler.removeCallbacks(mUpdateTimer);
				String msg = "Error while preparing to record: " + e.getMessage();
				Common.Utils.logException(msg, e);
				Log.e(TAG, e.getMessage());
				Common.ysiDialog.Alert(getActivity(), msg, false);
				return;
			}
			recorder.start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RECORD_AUDIO:
				// Only the first result is checked because only one permission was requested; on
				// denial nothing is started.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					reallyStartRecording(mRecordingAudioFileName);
				}

				break;
		}
	}

	/**
	 * Does nothing when there is no recorder, which lets onDestroy call it unconditionally.
	 * Otherwise it releases the recorder, ends the timer and loads the temp file so play, delete
	 * and the duration appear.
	 */
	private void stopRecording() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			isRecordingInProgress = false;
			mHandler.removeCallbacks(mUpdateTimer);
			btnRecordVoice.setText(R.string.btnRecordVoice);
			AddVoiceNotes(mTemporaryAudioFileName);
		}
	}

	private void startPlayback() {
		// A second click while the player exists stops playback instead.
		if(mPlayer == null) {
			mPlayer = new MediaPlayer();
			// Resetting the start time makes the label count playback from 00:00.
			mStartTime = System.currentTimeMillis();
			mIsPlayback = true;
			updateTimerView();
			FileInputStream fileInput = null;
			try {
				String filePath = Global.voicePath + mOldAudioFileName;
				fileInput = new FileInputStream(new File(filePath));
				mPlayer.setDataSource(fileInput.getFD());
				fileInput.close();
				mPlayer.prepare();
				mPlayer.start();
				// On completion, onCompletion calls stopPlayback, which restores the buttons.
				mPlayer.setOnCompletionListener(this);
				btnPlayVoice.setText(R.string.btnStop);
			} catch (Exception ex) {
				// On any failure the player reference is dropped so the next click can try again.
				mPlayer = null;
				String msg = "Error starting playback: " + ex.getMessage();
				Common.Utils.logException(msg, ex);
				Log.e(TAG, msg);
				Common.ysiDialog.Alert(getActivity(), msg, false);
				return;
			}
		} else {
			stopPlayback();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	/**
	 * The button text is always reset and the timer always removed, even when nothing was playing;
	 * record and delete come back unless the inspection is finalized.
	 */
	private void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mIsPlayback = false;
		}

		btnPlayVoice.setText(R.string.btnPlay);

		if(!Global.viewFinalizedInspection)
		{
			btnRecordVoice.setVisibility(View.VISIBLE);
			btnDeleteVoice.setVisibility(View.VISIBLE);
		}
		mHandler.removeCallbacks(mUpdateTimer);
	}

	private void updateTimerView() {
		// For example, 125000 ms elapsed gives minutes 2 and seconds 125 % 60 = 5, shown as "02:05
		// ".
		long minutes = (System.currentTimeMillis() - mStartTime) / 60000;
		long seconds = ((System.currentTimeMillis() - mStartTime) / 1000) % 60;

		String voiceRecordingTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + " ";
		lblVoiceDuration.setText(voiceRecordingTime);

		// Reposts itself one second later only while playing or recording; otherwise this is a
		// single update.
		if (mIsPlayback || isRecordingInProgress) {
			mHandler.postDelayed(mUpdateTimer, 1000);
		}
	}

	@SuppressWarnings("resource")
	private void AddVoiceNotes(String audioFileName) {

		try {
			// Reads the whole file in 10000-byte chunks into mVoiceData, and records its name in
			// mOldAudioFileName so playback opens this file.
			byte[] strBuffer = new byte[10000];
			int i = 0;
			StringBuffer strFileContents = new StringBuffer();

			DataInputStream input = new DataInputStream(new FileInputStream(Global.voicePath + audioFileName));
			while (-1 != (i = input.read(strBuffer))) {
				strFileContents.append(new String(strBuffer, 0, i));
			}

			mVoiceData = strFileContents.toString().getBytes();
			mOldAudioFileName = audioFileName;

			// An empty file leaves the buttons as they were, although mOldAudioFileName has
			// already been updated.
			if (mVoiceData.length > 0) {

				input.close();

				// Enable playback
				btnPlayVoice.setVisibility(View.VISIBLE);
				btnDeleteVoice.setVisibility(View.VISIBLE);

				setAudioFileLength();
				// The play listener is attached on every load, and it hides record and delete for
				// the length of playback.
				btnPlayVoice.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "Voice [play] button clicked");
						btnRecordVoice.setVisibility(View.GONE);
						btnDeleteVoice.setVisibility(View.GONE);
						startPlayback();
					}
				});
			}
		} catch (java.io.IOException e) {

			String msg = "Error saving voice recording: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.d(TAG, msg);
			Common.ysiDialog.Alert(getActivity(), msg, false);
		}
	}

	/**
	 * Prepares a throwaway MediaPlayer only to read the duration in ms, formatted like the timer:
	 * 83400 ms gives 1 minute and 83 % 60 = 23 seconds, shown as "01:23 ". The finally block
	 * releases it even on failure.
	 */
	private void setAudioFileLength(){
		FileInputStream fileInput = null;
		MediaPlayer mp;
		mp = new MediaPlayer();
		String voiceRecordingTime;

		try {
			String filePath = Global.voicePath + mOldAudioFileName;
			fileInput = new FileInputStream(new File(filePath));
			mp.setDataSource(fileInput.getFD());
			fileInput.close();
			mp.prepare();
			mp.getDuration();
			int secs = (mp.getDuration()	 / 1000) % 60;

			voiceRecordingTime = String.format("%02d", mp.getDuration() / 60000) + ":" + String.format("%02d", secs) + " ";
			lblVoiceDuration.setText(voiceRecordingTime);
		}
		catch (Exception ex) {
			String msg = "Error calculating audio file duration: " + ex.getMessage();
			Common.Utils.logException(msg, ex);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(getActivity(), msg, false);
		}
		finally {
			mp.release();
		}
	}
}
