/*
 * Background job that turns user preferences and card data into notify rows plus one status-bar
 * notification. doWork opens the card database, handles a first run with no saved backup date, and
 * then calls PeriodicTask.run directly on the same thread. That task checks three
 * preference-driven cases in order: backup reminders, upcoming birthdays and anniversaries, and
 * cards created a set number of days ago. It inserts a Notify row for each hit. notifyAction posts
 * one notification carrying the total count, and a "com.zenvetia.update" broadcast tells open
 * screens to refresh.
 */
package com.zenvetia.bcr.worldcard.interfaces.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.defs.CardDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class NotifyWorker extends Worker {

	/**
	 * Extra key set to true on the MainActivity intent, so the activity can tell it was opened
	 * from this notification.
	 */
	public static final String NOTIFY_INTENT = "notify_intent";
	/**
	 * Fixed id passed to NotificationManager.notify, so each new summary replaces the previous one
	 * instead of stacking.
	 */
	public static final int BASIC_ID = 0;

	public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	/**
	 * Runs the first-run backup check and then the periodic checks, all synchronously.
	 * Card.openDatabase must come first because every later step queries or writes the database.
	 */
	@NonNull
	@Override
	public Result doWork() {

		// Open database
		Card.openDatabase(getApplicationContext());

		/**
		 * Backup
		 */
		String lastBackupNotifyDate = AppPreferenceManager.getInstance().getLastBackupNotifyDate(getApplicationContext());
		// First run: no backup date is saved yet. Today's UTC date is stored, which starts the
		// backup interval that PeriodicTask measures from.
		if (lastBackupNotifyDate == null || lastBackupNotifyDate.length() == 0) {
			String currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
			AppPreferenceManager.getInstance().setLastBackupNotifyDate(getApplicationContext(), currentDate);

			// A backup event and notification are only produced when at least one card exists. The
			// saved date is set either way.
			if (DBManager.mCard.queryCardCount(getApplicationContext()) > 0) {
				Notify.insertNotify("BACKUP_NOTIFY_ID", "", lastBackupNotifyDate, DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")), 0);

				// Reports a total of exactly one, the backup event just inserted.
				notifyAction(1, 0, 0, 0);

				// Same refresh broadcast that PeriodicTask sends at its end. Here it fires right
				// after the first-run backup row is added.
				Intent intent = new Intent();
				intent.setAction("com.zenvetia.update");
				intent.putExtra("notify_update", true); //For any action.
				getApplicationContext().sendBroadcast(intent);
			}
		}

		/**
		 * Periodic task
		 */
		new PeriodicTask().run();

		// PeriodicTask.run was called directly, not scheduled on a Timer, so all its inserts and
		// notifications are done before success is returned.
		return Result.success();
	}

	/**
	 * Builds the single summary notification that opens MainActivity with NOTIFY_INTENT set. Only
	 * the sum of the four counts appears in the text; the per-type split is not shown.
	 */
	private void notifyAction(int backupCount, int birthdayCount, int anniversaryCount, int contactCount) {
		Intent notify = new Intent(getApplicationContext(), MainActivity.class);
		notify.putExtra(NOTIFY_INTENT, true);
		// The request code comes from the current time cast to int, so successive notifications
		// get different request codes and separate PendingIntents.
		PendingIntent pendingNotify = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), notify, 0);

		String title = getApplicationContext().getResources().getString(R.string.Com_AppName_WorldCardMobile) + " - " + getApplicationContext().getResources().getString(R.string.Com_notify_title);
		String message = String.format(getApplicationContext().getResources().getString(R.string.Com_notify_total_count_format), String.valueOf(backupCount + birthdayCount + anniversaryCount + contactCount));

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;

		// On Android O and later a channel must exist before posting, so "notification" is created
		// with high importance. Lollipop and later use the regular icon; older versions use the
		// white variant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("notification", "Anniversary and birthday", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
			notification = new Notification.Builder(getApplicationContext(), "notification").setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_wcm_notification).build();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification = new Notification.Builder(getApplicationContext()).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_wcm_notification).build();
		} else {
			notification = new Notification.Builder(getApplicationContext()).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_wcm_notification_white).build();
		}

		// Tapping the notification launches the MainActivity intent built above.
		notification.contentIntent = pendingNotify;
		notificationManager.notify(BASIC_ID, notification);
	}

	private void displayNotification(String title, String body) {

		NotificationManager mNotificationManager =
				(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("simplifiedcoding", "simplifiedcoding", NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "simplifiedcoding")
				.setContentTitle(title)
				.setContentText(body)
				.setSmallIcon(R.mipmap.ic_launcher);

		mNotificationManager.notify(1, mBuilder.build());
	}

	/**
	 * A TimerTask only so that its run method can be called directly from doWork. Each section
	 * reads its own preference, reuses notifyDays, and adds to its own counter.
	 */
	private class PeriodicTask extends TimerTask {
		/**
		 * First deletes notify rows created more than 604740000 ms ago (seven days minus one
		 * minute), so the list only holds recent events.
		 */
		public void run() {
			// Delete old events (past 7 days or older) to notify
			Notify.deleteNotifyByCreateDate(DateTimeUtil.getFutureDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), -1 * 604740000l));

			// Set by each of the three switches before use. A mode that matches none of the cases
			// sets it to 0, which skips that section.
			int notifyDays;  //The time interval between two notifications

			/**
			 * Backup
			 */
			int backupNotifyMode = AppPreferenceManager.getInstance().getBackupNotifyMode(getApplicationContext());
			// Backup reminder interval in days: 7, 14 or 30. Any other mode turns backup reminders
			// off.
			switch (backupNotifyMode) {
				case CardDefs.BACKUP_NOTIFY.SEVEN_DAYS:
					notifyDays = 7;
					break;
				case CardDefs.BACKUP_NOTIFY.FOURTEEN_DAYS:
					notifyDays = 14;
					break;
				case CardDefs.BACKUP_NOTIFY.THIRTY_DAYS:
					notifyDays = 30;
					break;
				default:
					notifyDays = 0; //Off
			}

			int backupCount = 0;
			if (notifyDays > 0) {

				String lastBackupNotifyDate = AppPreferenceManager.getInstance().getLastBackupNotifyDate(getApplicationContext());

				// An empty saved date skips the backup check entirely.
				if (lastBackupNotifyDate.length() > 0) {

					// Both dates are whole UTC days. With FOURTEEN_DAYS the threshold is 14 *
					// 86400000 = 1209600000 ms, so a date exactly fourteen days back fires. The
					// saved date moves to today even when there are no cards, which restarts the
					// interval.
					long lastBackupNotifyDateTime = DateTimeUtil.convertDateToLong(lastBackupNotifyDate);
					//
					String currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
					//
					long differenceBetweenDates = DateTimeUtil.convertDateToLong(currentDate) - lastBackupNotifyDateTime;

					// Has passed the scheduled notification day?
					if (differenceBetweenDates >= (notifyDays * 86400000L)) {

						// Save last notify date for backup
						AppPreferenceManager.getInstance().setLastBackupNotifyDate(getApplicationContext(), currentDate);

						// Has BC data?
						if (DBManager.mCard.queryCardCount(getApplicationContext()) > 0) {
							// Add a backup event to local DB
							Notify.insertNotify("BACKUP_NOTIFY_ID", "", lastBackupNotifyDate, DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")), 0);
							// The count is raised only when a backup row is actually inserted.
							++backupCount;
						}
					}
				}
			}

			/**
			 * Birthday and Anniversaries
			 */
			int birthdayCount = 0;
			int anniversaryCount = 0;
			// Look-ahead in days for birthdays and anniversaries: 1, 2 or 7. Any other mode turns
			// this section off.
			int dateNotifyMode = AppPreferenceManager.getInstance().getDateNotifyMode(getApplicationContext());
			switch (dateNotifyMode) {
				case CardDefs.DATE_NOTIFY.ONE_DAY:
					notifyDays = 1; //One day ahead
					break;
				case CardDefs.DATE_NOTIFY.TWO_DAYS:
					notifyDays = 2; //Two days ahead
					break;
				case CardDefs.DATE_NOTIFY.SEVEN_DAYS:
					notifyDays = 7; //Seven days ahead
					break;
				default:
					notifyDays = 0; //Off
			}

			if (notifyDays > 0) {
				// Target day as "MM-dd" in the device time zone, with no year, so it matches a
				// date field from any year. With TWO_DAYS it is the month and day 2 * 86400000 ms
				// from now.
				String notifyDate = DateTimeUtil.getFutureDate("MM-dd", TimeZone.getDefault(), (notifyDays * 86400000l));
				// Find events by specific day in the year
				ArrayList<CardFieldModel> mCardFieldList = DBManager.mCard.queryFieldByDate(getApplicationContext(), 10, notifyDate);

				if (mCardFieldList != null) {
					if (mCardFieldList.size() > 0) {
						// Row ids come from a running index passed to getNotifyID. This index
						// restarts at 0 in the contact section below.
						int id = 0;
						for (CardFieldModel item : mCardFieldList) {
							String uuid = DateTimeUtil.getNotifyID(id++);
							String currentDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
							// Subtype 1001 is stored as notify type 1 and 1002 as type 2. Fields
							// with any other subtype are returned by the query but skipped and not
							// counted.
							if (item.mSubtype == 1001) {
								++birthdayCount; //Birthday Event
								Notify.insertNotify(uuid, item.mCardID, item.mValue, currentDateTime, 1); // Type 1(birthday)
							} else if (item.mSubtype == 1002) {
								++anniversaryCount; //Anniversary Event
								Notify.insertNotify(uuid, item.mCardID, item.mValue, currentDateTime, 2); // Type 2(anniversary)
							}
						}
					}
				}
			}

			/**
			 * Without contacting events
			 */
			int contactCount = 0;
			// Finds cards whose creation day is exactly 1, 2 or 7 days before today in UTC. Any
			// other mode turns this section off.
			int contactNotifyMode = AppPreferenceManager.getInstance().getContactNotifyMode(getApplicationContext());
			switch (contactNotifyMode) {
				case CardDefs.CONTACT_NOTIFY.ONE_DAY:
					notifyDays = 1; //Created one day ago
					break;
				case CardDefs.CONTACT_NOTIFY.TWO_DAYS:
					notifyDays = 2; //Created two days ago
					break;
				case CardDefs.CONTACT_NOTIFY.SEVEN_DAYS:
					notifyDays = 7; //Created seven days ago
					break;
				default:
					notifyDays = 0; //Off
			}

			if (notifyDays > 0) {
				long currentDate = DateTimeUtil.convertDateToLong(DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")));
				// Plain int multiplication. The largest case, 7 * 86400000 = 604800000, still fits
				// in an int before it is subtracted from the long value.
				long notifyDateTime = currentDate - (notifyDays * 86400000);
				String notifyDate = DateTimeUtil.convertUnixTimeToString(notifyDateTime, "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
				ArrayList<CardModel> cardList = DBManager.mCard.querySimpleCardByCreateTime(getApplicationContext(), notifyDate);
				if (cardList != null) {
					if (cardList.size() > 0) {
						// Every returned card counts and gets one type 3 row, whose value field is
						// empty.
						int count = cardList.size();
						int id1 = 0;
						contactCount += count; //Do Not Contact Event
						for (CardModel item : cardList) {
							String uuid = DateTimeUtil.getNotifyID(id1++);
							String currentDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
							Notify.insertNotify(uuid, item.mID, "", currentDateTime, 3); // Type 3(Does not contact)
						}
					}
				}
			}

			// Logs the four counts from this run.
			Log.i("ZenveTia", "backupCount=" + backupCount + ",birthdayCount=" + birthdayCount + ",anniversaryCount=" + anniversaryCount + ",contactCount=" + contactCount);

			// Action to Status Bar notification
			if ((backupCount + birthdayCount + anniversaryCount + contactCount) > 0) {
				// A notification is posted only when at least one event was added in this run.
				notifyAction(backupCount, birthdayCount, anniversaryCount, contactCount);
			}

			// The refresh broadcast is sent on every run, even when nothing was inserted.
			Intent intent = new Intent();
			intent.setAction("com.zenvetia.update");
			intent.putExtra("notify_update", true); //For any action.
			getApplicationContext().sendBroadcast(intent);
			Log.i("ZenveTia", "sendBroadcast INTENT_UPDATE_NOTIFY");
		}
	}
}
