/*
 * Turns backup reminders, upcoming birthdays and anniversaries, and recently created cards into
 * stored notify records, then posts one system notification with their total and broadcasts an
 * update. A pass starts either from JobScheduler through onStartJob or from onStartCommand, and
 * both run PeriodicTask synchronously on the calling thread. Each pass prunes old records and runs
 * three checks whose periods come from AppPreferenceManager. It ends by queuing the next one-shot
 * job, so the chain of runs continues only while passes reach scheduleRefresh. The static
 * mServiceID decides whether onStartCommand runs a pass.
 */
package com.zenvetia.bcr.worldcard.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.defs.CardDefs;
import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Notify;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.TimerTask;

public class NotifyService extends JobService {

    /**
     * Appended to a local yyyy-MM-dd date by getWaitTime to form the target time; the leading
     * space separates the date from the time.
     */
    private static final String DEFAULT_TIME	            = " 09:00:00";
    /**
     * Extra key set to true on the MainActivity intent that the notification opens.
     */
    public static final String NOTIFY_INTENT	            = "notify_intent";

    /**
     * Job ID for the rescheduled job; scheduling again with the same ID replaces any pending job
     * with this ID.
     */
    public static final int BASIC_ID                        = 0;
    /**
     * Stored in mServiceID after a pass has run from onStartJob.
     */
    public static final int JOB_SERVICE_ID                  = 1;

    /**
     * Static, so it is shared across instances. -1 means no start is recorded, and the next
     * onStartCommand runs a pass; onStopJob and onDestroy reset it to -1.
     */
    public static int mServiceID                            = -1;

    /**
     * Set only for a job-started pass so run() can call jobFinished; null when the pass came from
     * onStartCommand.
     */
    private JobParameters mJobParameters                    = null;

    /**
     * Invoked by calling run() directly, so the whole pass finishes on the caller's thread before
     * onStartJob or onStartCommand returns.
     */
    private class PeriodicTask extends TimerTask {
        public void run() {

            // delete notifies older than seven days minus one minute
            Notify.deleteNotifyByCreateDate(DateTimeUtil.getFutureDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                                                        TimeZone.getTimeZone("UTC"),
                                                                        -(7 * 24 * 60 - 1) * 60 * 1000L));

            // Per-category counts for this pass; their sum decides whether a system notification
            // is posted and what total it shows.
            int backupCount    = 0;
            int anniversaryCount    = 0;
            int birthdayCount       = 0;
            int contactCount        = 0;

            // check backup notify
            int backupPeriod    = 0;
            // Maps the backup reminder mode to a period in days; any other mode leaves 0 and skips
            // the backup check.
            switch (AppPreferenceManager.getInstance().getBackupNotifyMode(NotifyService.this)) {
                case CardDefs.BACKUP_NOTIFY.SEVEN_DAYS:{

                    backupPeriod = 7;

                }
                break;
                case CardDefs.BACKUP_NOTIFY.FOURTEEN_DAYS:{

                    backupPeriod = 14;

                }
                break;
                case CardDefs.BACKUP_NOTIFY.THIRTY_DAYS:{

                    backupPeriod = 30;

                }
                break;
                default:{
                }
                break;
            }

            if(backupPeriod > 0) {

                String lastBackupDate = AppPreferenceManager.getInstance().getLastBackupNotifyDate(NotifyService.this);
                // An empty stored date skips the check; onStartCommand seeds this date when it is
                // missing.
                if (lastBackupDate.length() > 0) {
                    long lastBackupLongDate = DateTimeUtil.convertDateToLong(lastBackupDate);
                    String todayStringDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
                    long todayLongDate = DateTimeUtil.convertDateToLong(todayStringDate);

                    // Both dates are yyyy-MM-dd strings converted to milliseconds. With a 7-day
                    // period, a last date 10 days back gives 864,000,000 ≥ 604,800,000 and fires,
                    // while 6 days back does not.
                    if (todayLongDate - lastBackupLongDate >= backupPeriod * 24L * 60 * 60 * 1000) {
                        
                        // The stored date moves to today before the card count is checked, so the
                        // period restarts even when no cards exist and no reminder is recorded.
                        AppPreferenceManager.getInstance().setLastBackupNotifyDate(NotifyService.this,todayStringDate);

                        if(Card.queryCardCount(NotifyService.this) > 0) {
                            backupCount++;
                            // Type 0 marks a backup record; the previous reminder date is its
                            // value and the current UTC time is its creation time.
                            Notify.insertNotify("BACKUP_NOTIFY_ID", "", lastBackupDate, DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")), 0);
                        }
                    }
                }
            }

            // check Birthday / Anniversary notify
            int dateNotifyPeriod= 0;
            // Maps the date reminder mode to how many days ahead to look; any other mode leaves 0
            // and skips birthdays and anniversaries.
            switch (AppPreferenceManager.getInstance().getDateNotifyMode(NotifyService.this)) {
                case CardDefs.DATE_NOTIFY.ONE_DAY:{

                    dateNotifyPeriod = 1;

                }
                break;
                case CardDefs.DATE_NOTIFY.TWO_DAYS:{

                    dateNotifyPeriod = 2;

                }
                break;
                case CardDefs.DATE_NOTIFY.SEVEN_DAYS:{

                    dateNotifyPeriod = 7;

                }
                break;
                default:{
                }
                break;
            }

            if(dateNotifyPeriod > 0) {

                //Date format: MM-dd
                String todayDate = DateTimeUtil.getFutureDate("MM-dd", TimeZone.getDefault(), dateNotifyPeriod * 24 * 60 * 60 * 1000);

                ArrayList<CardFieldModel> cardFieldModelList = Card.queryFieldByDate(NotifyService.this,10,todayDate);
                // Counts from 0 within this loop to build notify IDs; every field takes an index,
                // including fields that are not recorded.
                int index = 0;
                if(cardFieldModelList != null && cardFieldModelList.size() > 0){

                    for(CardFieldModel model : cardFieldModelList){

                        String id = DateTimeUtil.getNotifyID(index);
                        String time = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
                        index++;

                        // Subtype 1001 is recorded as type 1 and counted as a birthday, and 1002
                        // as type 2 and counted as an anniversary; other subtypes are skipped.
                        if(model.mSubtype == 1001){

                            birthdayCount++;
                            Notify.insertNotify(id, model.mCardID, model.mValue, time, 1);
                        }
                        else if(model.mSubtype == 1002){

                            anniversaryCount++;
                            Notify.insertNotify(id, model.mCardID, model.mValue, time, 2);
                        }
                    }
                }
            }

            // check New Cards / ContactBook notify
            int contactPeriod   = 0;
            // Maps the contact reminder mode to a look-back window in days; any other mode leaves
            // 0 and skips the new-card check.
            switch (AppPreferenceManager.getInstance().getContactNotifyMode(NotifyService.this)) {
                case CardDefs.CONTACT_NOTIFY.ONE_DAY:{

                    contactPeriod = 1;

                }
                break;
                case CardDefs.CONTACT_NOTIFY.TWO_DAYS:{

                    contactPeriod = 2;

                }
                break;
                case CardDefs.CONTACT_NOTIFY.SEVEN_DAYS:{

                    contactPeriod = 7;

                }
                break;
                default:{
                }
                break;
            }

            if(contactPeriod > 0) {

                // For SEVEN_DAYS this is 604,800,000 ms, which is still within int range before it
                // widens to long.
                long contactPeriodLongTime = contactPeriod * 24 * 60 * 60 * 1000;
                // The current UTC time minus the window: with ONE_DAY the cutoff is 86,400,000 ms
                // before now. It is then cut to a yyyy-MM-dd day for the query.
                long createDateLongTime = DateTimeUtil.convertDateToLong(DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"))) - contactPeriodLongTime;
                String createDateStringTime = DateTimeUtil.convertUnixTimeToString(createDateLongTime, "yyyy-MM-dd", TimeZone.getTimeZone("UTC"));

                ArrayList<CardModel> cardList = Card.querySimpleCardByCreateTime(NotifyService.this, createDateStringTime);

                int index = 0;
                if (cardList != null && cardList.size() > 0) {

                    // Every returned card is counted and recorded as a type 3 record, with the
                    // card ID and an empty value.
                    contactCount += cardList.size();

                    for(CardModel cardModel : cardList){

                        String id = DateTimeUtil.getNotifyID(index);
                        String time = DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
                        index++;

                        Notify.insertNotify(id, cardModel.mID, "", time, 3);
                    }
                }
            }

            Log.i("NotifyService", "backupCount="+backupCount+",birthdayCount="+birthdayCount+",anniversaryCount="+anniversaryCount+",contactCount="+contactCount);

            // When all checks found nothing, no system notification is posted, but the update
            // broadcast below is still sent.
            if (backupCount+birthdayCount+anniversaryCount+contactCount > 0) {

                notifyAction(backupCount, birthdayCount, anniversaryCount, contactCount);
            }

            // Sent on every pass with notify_update set to true, so listeners for this action can
            // refresh.
            Intent intent = new Intent();
            intent.setAction("com.zenvetia.update");
            intent.putExtra("notify_update", true);
            sendBroadcast(intent);

            Log.i("NotifyService", "sendBroadcast INTENT_UPDATE_NOTIFY");

            // The next job is queued before the current one is finished. jobFinished gets false
            // because scheduleRefresh has already set up the follow-up run.
            scheduleRefresh();
            // Only job-started passes have parameters; clearing them stops a later pass from
            // finishing the same job again.
            if (mJobParameters != null) {
                jobFinished(mJobParameters, false);
                mJobParameters = null;
            }
        }

        /**
         * Queues a one-shot job for this service with the delay from getWaitTime; periodic runs
         * continue only through this call at the end of each pass.
         */
        private void scheduleRefresh() {

            JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);

            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(
                    NotifyService.BASIC_ID,
                    new ComponentName(getPackageName(),NotifyService.class.getName()));

            jobInfoBuilder.setMinimumLatency(getWaitTime());
            // schedule returns a positive value on success, so a result of 0 or below is logged as
            // failure.
            if (jobScheduler != null && jobScheduler.schedule(jobInfoBuilder.build()) <= 0) {

                Log.i("NotifyService", "scheduleRefresh FAILURE!");
            }
            else{

                Log.i("NotifyService", "scheduleRefresh SUCCESS!");
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        Log.i("NotifyService", "onStartJob");

        // Must be stored before run() so the pass can hand these parameters to jobFinished when it
        // ends.
        mJobParameters = params;
        new PeriodicTask().run();

        // Set after the pass, so a later onStartCommand sees a recorded start and does not run
        // another pass.
        mServiceID = JOB_SERVICE_ID;
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        Log.i("NotifyService", "onStopJob");

        mServiceID = -1;
        // Returning false tells the system not to retry the stopped job.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("NotifyService", "onStartCommand mServiceID="+mServiceID);

        // Runs before any of this method's card and notify queries.
        Card.openDatabase(this);

        // Only the first start after a reset runs a pass; later start commands just log and return
        // START_STICKY.
        if(mServiceID == -1){

            String lastBackupDate = AppPreferenceManager.getInstance().getLastBackupNotifyDate(NotifyService.this);
            // With no stored backup date, today's UTC date is stored so the backup period counts
            // from now. A backup reminder is also posted at once if any cards exist.
            if(lastBackupDate == null || lastBackupDate.length() == 0){

                String currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));
                AppPreferenceManager.getInstance().setLastBackupNotifyDate(NotifyService.this,currentDate);

                if(Card.queryCardCount(NotifyService.this) > 0) {
                    Notify.insertNotify("BACKUP_NOTIFY_ID", "", lastBackupDate, DateTimeUtil.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")), 0);

                    notifyAction(1,0,0,0);

                    Intent tempIntent = new Intent();
                    tempIntent.setAction("com.zenvetia.update");
                    tempIntent.putExtra("notify_update", true);
                    sendBroadcast(tempIntent);
                }
            }

            // startId is recorded before run(), so the pass below counts as this start.
            mServiceID = startId;
            new PeriodicTask().run();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // onStartCommand being called again.
        return (START_STICKY);
    }

    /**
     * Computes the delay until the next 09:00 in the device time zone, but the value is used only
     * in the log.
     */
    public static long getWaitTime() {

        long currentPhoneTime   = DateTimeUtil.getPhoneTime();
        long expectPhoneTime    = DateTimeUtil.convertPhoneDateToLong(DateTimeUtil.getCurrentDate("yyyy-MM-dd", TimeZone.getDefault()) + DEFAULT_TIME);

        long waitTime = expectPhoneTime - currentPhoneTime;

        // After 09:00 the difference is negative, so one day is added: at 15:00 it is -21,600,000
        // ms and becomes 64,800,000 ms, or 18 hours.
        if(waitTime < 0){

            waitTime = 24*60*60*1000 + waitTime;
        }

        Log.i("NotifyService", "waitTime="+waitTime);

        // the computed wait time is only logged; the job always runs again after 8 hours
        return (8*60*60*1000);
    }
    
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Resetting the flag lets the next onStartCommand run a pass again.
        mServiceID = -1;
    }

    /**
     * Builds and posts one notification whose text carries the total of the four counts. Tapping
     * it opens MainActivity with NOTIFY_INTENT set.
     */
    private void notifyAction(int backupCount, int birthdayCount, int anniversaryCount, int contactCount){

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra(NOTIFY_INTENT, true);

        // The current time cast to int is the request code, so each call gets its own
        // PendingIntent rather than an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,(int)System.currentTimeMillis(),resultIntent,0);

        // The format string receives the sum as text, e.g. 1 backup and 2 birthdays give "3".
        String notify_count = String.format(getResources().getString(R.string.Com_notify_total_count_format), String.valueOf(backupCount+birthdayCount+anniversaryCount+contactCount));
        String notifyTitle = getResources().getString(R.string.Com_AppName_WorldCardMobile) + " - " + getResources().getString(R.string.Com_notify_title);

        Notification n = null;
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is registered on every call; registering an existing channel ID again
            // does not create a second channel.
            NotificationChannel notificationChannel = new NotificationChannel("notification","Anniversary and birthday",NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChannel);
            n =new Notification.Builder(this,"notification")
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(notifyTitle)
                    .setContentText(notify_count)
                    .setSmallIcon(R.drawable.ic_wcm_notification)
                    .build();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            n =new Notification.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(notifyTitle)
                    .setContentText(notify_count)
                    .setSmallIcon(R.drawable.ic_wcm_notification)
                    .build();
        }
        else{

            // Before Lollipop the white icon variant is used.
            n =new Notification.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(notifyTitle)
                    .setContentText(notify_count)
                    .setSmallIcon(R.drawable.ic_wcm_notification_white)
                    .build();
        }

        // Assigned after building, so tapping the notification fires pendingIntent.
        n.contentIntent = pendingIntent;
        // Uses the fixed notification ID 0, so each post replaces the previous notification
        // instead of stacking.
        manager.notify(0, n);
    }
}
