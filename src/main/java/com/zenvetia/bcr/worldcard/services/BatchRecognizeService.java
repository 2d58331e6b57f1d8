/*
 * Runs queued business-card recognition in the background for clients bound through the IRecognize
 * binder. startRecognize launches one RecognizerTask on the AsyncTask thread pool. The task reads
 * the batch queue from DBManager, prepares each card's front and rear images, runs OCR through
 * JNISDK, parses the text into a CardModel, stores it, and marks the queue entry done (1) or
 * failed (2). A flag file holding the current card ID is written before each card and deleted
 * after it, so a card left half-done is dropped from the queue on the next pass. Broadcasts report
 * the remaining count, and MainActivity.mBatchSignal is notified when the task ends.
 */
package com.zenvetia.bcr.worldcard.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Recognize service for batch mode.
 */
public class BatchRecognizeService extends Service {
    // Members for batch.
    private static final String BATCH_FLAG_FILE = "wcm_batch.txt";
    /**
     * Package signatures read in onCreate; the first one's char string is passed to the OCR call.
     */
    private Signature[] mSignature = null;
    /**
     * App data directory with a trailing separator, passed as bytes to the OCR engine.
     */
    private String mDBPath = "";
    /**
     * Guards startRecognize from launching a second run; cleared by stopRecognize, at the end
     * of doInBackground, and when a launch is skipped because a task is still finishing.
     */
    private boolean mIsRunning = false;
    /**
     * Set by stopRecognize and polled before each queue pass and before each card; reset to false
     * when the outer loop exits on it.
     */
    private boolean mIsStop = false;
    /**
     * True from the moment a RecognizerTask is launched until its onPostExecute runs; read by
     * isRecognize and used by BatchRecognizeThread to refuse a second task.
     */
    private boolean mIsRecognizing = false;
    /**
     * When true the task sends no progress or completion broadcasts; set from stopRecognize's
     * argument and cleared by startRecognize.
     */
    private boolean mIsDestroy = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Signatures are looked up once; on NameNotFoundException the field stays null.
        if (mSignature == null) {
            try {
                mSignature = getPackageManager().getPackageInfo(this.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        mDBPath = this.getApplicationInfo().dataDir + File.separator;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Overwrites the flag file with a single modified-UTF-8 record holding the card ID. Returns
     * false on any IOException, which makes the caller mark the card failed without recognizing
     * it.
     */
    private boolean generateFlag(String cardID) {
        try {
            String file = getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
            File f = new File(file);

            FileOutputStream outputStream = new FileOutputStream(f);
            DataOutputStream out = new DataOutputStream(outputStream);
            out.writeUTF(cardID);
            out.close();
            outputStream.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean checkFlag() {
        String file = this.getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
        File f = new File(file);

        return f.exists();
    }

    private void deleteFlag() {
        String file = this.getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
        File f = new File(file);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns the last UTF record in the flag file, or null if the file is absent, empty or
     * unreadable. generateFlag writes exactly one record, so this is the card ID that was in
     * progress.
     */
    private String readFlag() {
        String strUTF = null;

        try {
            String file = this.getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
            File f = new File(file);

            if (f.exists()) {
                FileInputStream inputStream = new FileInputStream(f);
                BufferedInputStream bufferStream = new BufferedInputStream(
                        inputStream);
                DataInputStream in = new DataInputStream(bufferStream);

                while (in.available() != 0) {
                    strUTF = in.readUTF();
                }

                in.close();
                bufferStream.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strUTF;
    }

    //AIDL Interface start--
    private IRecognize.Stub mBinder = new IRecognize.Stub() {
        // Created on the first startRecognize and reused. Its run is called directly on the binder
        // thread, so it only decides whether to launch a task and returns at once.
        private BatchRecognizeThread mThread = null;

        @Override
        public void startRecognize() throws RemoteException {
            Log.d("Batch" ,"IRecognize startRecognize mIsRunning="+ mIsRunning);
            if(mThread==null)
            	mThread = new BatchRecognizeThread();
            mIsDestroy = false;
            // A second start while a run is active is ignored. mIsStop is cleared here so a stop
            // from an earlier run does not end the new one immediately.
            if(mIsRunning==false){
            	mIsStop = false;
            	mIsRunning = true;
            	mThread.run();
            }
        }

        @Override
        public void stopRecognize(boolean isDestroy) throws RemoteException {
            mIsDestroy = isDestroy;
        	mIsStop = true;
        	mIsRunning = false;
        }

        @Override
        public boolean isRecognize() throws RemoteException {
            return mIsRecognizing;
        }

    };

    public class BatchRecognizeThread implements Runnable {
        @Override
        public void run() {
            // If a task is still finishing (onPostExecute has not yet cleared mIsRecognizing), no
            // new one is started and mIsRunning is released so a later start can retry.
            if (!mIsRecognizing) {
                mIsRecognizing = true;
                new RecognizerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mIsRunning = false;
            }
        }
    }

    public class RecognizerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Two OCR result buffers, one per card side, indexed in the order sides are processed;
            // zeroed before each card so text from the previous card cannot remain.
            char[][] recogResult = new char[2][1024];
            boolean hasCard = false;
            ArrayList<BatchModel> mBatchInfos = null;

            // Each pass drains the queue snapshot and then queries again, so cards queued during a
            // pass are picked up. The loop ends on stop or when a query returns nothing.
            while (true) {
                if (mIsStop) {
                    mIsStop = false;
                    break;
                }

                // Batch deletes cards.
                if (checkFlag()) {
                    // Delete the batch card recorded in the flag file.
                    String mDeleteCardID = readFlag();
                    // The flag file exists here only if an earlier card passed generateFlag but
                    // never reached deleteFlag. That card's queue entry is deleted rather than
                    // retried.
                    if (mDeleteCardID != null) {
                        DBManager.mBatch.deleteBatchCard(mDeleteCardID);
                    }
                    deleteFlag();
                }

                // The queue is queried only when the previous snapshot is empty; the snapshot is
                // cleared after each pass.
                if (mBatchInfos == null || mBatchInfos.size() == 0) {
                    mBatchInfos = DBManager.mBatch.queryBatchCardCount(BatchRecognizeService.this);
                }
                if (mBatchInfos != null && mBatchInfos.size() > 0) {
                    final int total = mBatchInfos.size();
                    // Counts down after every card, success or failure, and is broadcast as the
                    // remaining number; e.g. with 5 queued cards the first broadcast carries 4.
                    int counter = total;

                    for (final BatchModel model : mBatchInfos) {
                        Log.i("ZenveTia", "BatchRecognize Start CardID=" + model.mCardID);
                        Log.i("ZenveTia", "BatchRecognize mIsStop=" + mIsStop);

                        // Clearing the flag keeps the next run from dropping a card. After this
                        // break the snapshot is cleared, and the outer loop sees mIsStop, resets
                        // it and exits.
                        if (mIsStop) {
                            deleteFlag();
                            break;
                        }

                        // The flag must be on disk before any image or database work on this card,
                        // so an interrupted card can be detected at the start of a later pass or
                        // run.
                        if (generateFlag(model.mCardID)) {
                            if (model.mInfos != null && model.mInfos.size() > 0) {
                                for (int index = 0; index < recogResult.length; index++) {
                                    Arrays.fill(recogResult[index], 0, recogResult[index].length, (char) 0x00);
                                }

                                int isFront = 0;
                                int isRear = 0;
                                int resultIndex = 0;
                                boolean isSuccess = true;
                                // Only the first front (side 0) and the first rear (any other side
                                // value) are processed. Further entries for an already-seen side
                                // are skipped, so resultIndex never exceeds 1.
                                for (ModelInfo info : model.mInfos) {
                                    boolean flag = false;
                                    final int front = 0;

                                    if (info.mCardSide == front) {
                                        if (isFront != 0) {
                                            continue;
                                        }
                                        flag = true;
                                        isFront = 1;
                                    } else {
                                        if (isRear != 0) {
                                            continue;
                                        }
                                        flag = false;
                                        isRear = 1;
                                    }

                                    // flag is true for the front and chooses the front or rear
                                    // file names for the stored image and the enhanced bitmap.
                                    String imagePath = ImageManager.getCardImagePath(model.mCardID, flag);

                                    // Resize the image.
                                    if (info.mCardSide == front) {
                                        // Only the front has a temp load image to move or shrink
                                        // into imagePath; its old thumbnail is deleted first.
                                        String loadImagePath = ImageManager.getTempLoadImagePath(model.mCardID);
                                        if (FileUtil.isFileExists(loadImagePath)) {
                                            ImageManager.deleteThumbnail(model.mCardID);
                                            final BitmapFactory.Options opt = BitmapUtil.getSizeOptions(loadImagePath);
                                            final int sampleSize = BitmapUtil.computeSampleSize(opt.outWidth, opt.outHeight,
                                                    1600, 1200);
                                            // An image is moved unchanged only if its sample size
                                            // is at most 1 and it has at most 2,000,000 pixels.
                                            // E.g. 1600 x 1200 is 1,920,000 pixels and is moved if
                                            // its sample size is 1. 2000 x 1500 is 3,000,000
                                            // pixels and always goes to JpegFileResize with the
                                            // sample size and 1600.
                                            if ((sampleSize <= 1) && (opt.outWidth * opt.outHeight) <= 2000000) {
                                                FileUtil.renameFile(loadImagePath, imagePath);
                                            } else {
                                                JNISDK.JpegFileResize(loadImagePath.getBytes(), sampleSize, 1600,
                                                        imagePath.getBytes());
                                            }
                                        }
                                    }

                                    // Auto enhance the image.
                                    int[] val = new int[8];
                                    int i = 0;
                                    int imageProcessSwitch = 1;

                                    String bitmapPath = ImageManager.getCardBitmapPath(model.mCardID, flag);
                                    // Image source 1: camera.
                                    if (model.mImageSource == 1) {
                                        // Camera images are enhanced into the file at bitmapPath,
                                        // with all eight val entries preset to -1. If the image
                                        // cannot be read, the entry is marked failed (2); the
                                        // final status below sets it again.
                                        byte data[] = FileUtil.readBytesFromFile(imagePath);
                                        if (data != null) {
                                            for (i = 0; i < 8; i++) {
                                                val[i] = -1;
                                            }

                                            JNISDK_ENHANCE.AutoImageProcess(data, info.mZoomSize, info.mImageProcessType,
                                                    val, bitmapPath.getBytes(), imagePath.getBytes(), imageProcessSwitch);
                                        } else {
                                            DBManager.mBatch.updateBatchCard(model.mCardID, 2);
                                        }
                                    }

                                    // Start OCR.
                                    byte[] raw = FileUtil.readBytesFromFile(bitmapPath);
                                    // The enhanced bitmap is read with isJpeg 0. When it is
                                    // missing or empty, the stored JPEG at imagePath is read
                                    // instead with isJpeg 1.
                                    int isJpeg = 0;
                                    if (raw == null || raw.length == 0) {
                                        raw = FileUtil.readBytesFromFile(imagePath);
                                        isJpeg = 1;
                                    }
                                    // The stored angle is converted to quarter turns, e.g. 270
                                    // gives 3; for image sources 1 and 2 it is replaced by -1
                                    // below.
                                    byte rotateAngle = (byte) (info.mAngle / 90);

                                    if (raw != null) {
                                        if (model.mImageSource == 1
                                                || model.mImageSource == 2) {
                                            rotateAngle = -1;
                                        }

                                        Log.d("ZenveTia", "Batch Understanding_BizCard_Batch isJpeg=" + isJpeg);
                                        Log.d("ZenveTia", "Batch Understanding_BizCard_Batch raw.length=" + raw.length);
                                        LogUtil.writeToLogFile(getApplicationContext(), "Understanding_BizCard_Batch=" + mIsStop + "\n");

                                        // resultIndex++ selects the front or rear buffer in
                                        // processing order; a negative return code marks the card
                                        // failed.
                                        int rtn_code = JNISDK.Understanding_BizCard_Batch(mDBPath.getBytes(),
                                                raw, isJpeg, info.mZoomSize, recogResult[resultIndex++],
                                                rotateAngle, (byte) info.mRecogLang, (byte) model.mTransLang,
                                                mSignature[0].toCharsString().getBytes());

                                        Log.d("ZenveTia", "Batch rtn_code = " + rtn_code);
                                        // For sources 1 and 2, a positive return code is passed to
                                        // JpegFileRotation, which writes the rotated result back
                                        // to the same imagePath.
                                        if ((model.mImageSource == 1
                                                || model.mImageSource == 2) && rtn_code > 0) {
                                            Log.d("ZenveTia", "Batch JpegFileRotation start");
                                            JNISDK.JpegFileRotation(imagePath.getBytes(), rtn_code, imagePath.getBytes());
                                            Log.d("ZenveTia", "Batch JpegFileRotation end");
                                        }

                                        if (rtn_code < 0) {
                                            isSuccess = false;
                                        }
                                    } else {
                                        isSuccess = false;
                                    }
                                    // The enhanced bitmap is deleted for each side, whether or not
                                    // OCR succeeded.
                                    FileUtil.deleteFile(bitmapPath);
                                }

                                Log.d("ZenveTia", "Batch isSuccess = " + isSuccess);
                                // Parser settings are shared by both sides; mCardSide and
                                // mRecogLang are set per side below.
                                ParserUtil.PARSER_PARAM mParser = new ParserUtil.PARSER_PARAM();
                                mParser.mUILanguage = VersionManager.getUILanguage(BatchRecognizeService.this);
                                mParser.mCardType = 0;
                                mParser.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(BatchRecognizeService.this);
                                mParser.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(BatchRecognizeService.this);

                                CardModel mCardModel = new CardModel();
                                mCardModel.mID = model.mCardID;
                                mCardModel.mCreatedTime = DateTimeUtil.convertUnixTimeToString(
                                        DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                                mCardModel.mModifiedTime = mCardModel.mCreatedTime;
                                mCardModel.mRecognizedTime = mCardModel.mCreatedTime;
                                // Queue group 1 is stored as group 100 and any other queue group
                                // as itself; group 3 is always added as a second membership.
                                if (model.mGroupID == 1) {
                                    GroupModel mGroupModel = new GroupModel();
                                    mGroupModel.mID = 100;
                                    mCardModel.mGroups.add(mGroupModel);
                                } else {
                                    GroupModel mGroupModel = new GroupModel();
                                    mGroupModel.mID = model.mGroupID;
                                    mCardModel.mGroups.add(mGroupModel);
                                }
                                GroupModel mGroupModel = new GroupModel();
                                mGroupModel.mID = 3;
                                mCardModel.mGroups.add(mGroupModel);
                                LogUtil.writeToLogFile(BatchRecognizeService.this, "insertCompletedCard CardID=" + model.mCardID + "\n");
                                // For two infos, recogResult[i] is parsed with mInfos.get(i),
                                // which pairs correctly only when the list order matches the
                                // processing order. With more than two infos neither branch runs:
                                // no card is inserted, but the queue status below is still
                                // updated.
                                if (model.mInfos.size() == 2) {
                                    mCardModel.mFrontRecognizedLang = String.valueOf(model.mInfos.get(0).mRecogLang);
                                    mCardModel.mRearRecognizedLang = String.valueOf(model.mInfos.get(1).mRecogLang);
                                    for (int i = 0; i < model.mInfos.size(); i++) {
                                        if (i == 0) {
                                            mParser.mCardSide = 0;
                                        } else {
                                            mParser.mCardSide = 1;
                                        }
                                        mParser.mRecogLang = (byte) model.mInfos.get(i).mRecogLang;
                                        ParserUtil.parseKernelResult(BatchRecognizeService.this, mCardModel, recogResult[i], mParser);
                                    }
                                    // Empty or duplicate fields are filtered only for two-sided
                                    // cards, after both sides have been parsed into the same
                                    // CardModel.
                                    CardModelManager.filterEmptyOrDuplicateFields(mCardModel.mNormalizedFields);

                                    // Insert to DB(Cards).
                                    DBManager.mCard.insertCompletedCard(BatchRecognizeService.this, mCardModel, false, false, false);

                                    // Insert to DB(Sync).
                                    DBManager.mSync.insertSyncContact(mCardModel.mID);
                                } else if (model.mInfos.size() == 1) {
                                    mCardModel.mFrontRecognizedLang = String.valueOf(model.mInfos.get(0).mRecogLang);
                                    mParser.mCardSide = 0;
                                    mParser.mRecogLang = (byte) model.mInfos.get(0).mRecogLang;
                                    ParserUtil.parseKernelResult(BatchRecognizeService.this, mCardModel, recogResult[0], mParser);

                                    // Insert to DB(Cards).
                                    DBManager.mCard.insertCompletedCard(BatchRecognizeService.this, mCardModel, false, true, false);

                                    // Insert to DB(Sync).
                                    DBManager.mSync.insertSyncContact(mCardModel.mID);
                                }

                                LogUtil.writeToLogFile(BatchRecognizeService.this, "updateBatchCard CardID=" + model.mCardID + "\n");
                                // isSuccess stays true only if every processed side had readable
                                // image data and a non-negative OCR code. The card is inserted in
                                // either case; only the queue status differs.
                                if (isSuccess) {
                                    // OCR success updates queue DB status.
                                    DBManager.mBatch.updateBatchCard(model.mCardID, 1);
                                } else {
                                    // OCR fail updates queue DB status.
                                    DBManager.mBatch.updateBatchCard(model.mCardID, 2);
                                }
                                // The temp load image is removed after the card is stored; for
                                // small front images renameFile has already moved it away.
                                FileUtil.deleteFile(ImageManager.getTempLoadImagePath(model.mCardID));
                            }

                            deleteFlag();
                        } else {
                            // If the flag cannot be written, the card is marked failed (2) and
                            // skipped, but it still counts toward the broadcast countdown.
                            DBManager.mBatch.updateBatchCard(model.mCardID, 2);
                        }

                        counter--;
                        Log.d("ZenveTia", "Batch sendBroadcast = " + model.mCardID);
                        // Broadcasts are suppressed after stopRecognize(true).
                        if (!mIsDestroy) {
                            // Notify the UI of the remaining card count.
                            Intent intent = new Intent();
                            intent.setAction("com.zenvetia.update");
                            intent.putExtra("card_number", counter);
                            Log.d("ZenveTia", "Batch [" + model.mCardID + "][" + model.mGroupID + "][" + model.mCardID + "]");
                            // If MainActivity shows a group other than 1, 3 or this card's group,
                            // a category refresh is requested instead of the card ID.
                            if ((MainActivity.mGroupID != 1 && MainActivity.mGroupID != 3 && MainActivity.mGroupID != model.mGroupID)) {
                                intent.putExtra("update_category", true);
                            } else {
                                intent.putExtra("card_id", model.mCardID);
                            }
                            sendBroadcast(intent);
                        }
                        LogUtil.writeToLogFile(BatchRecognizeService.this, "BatchRecognize End CardID=" + model.mCardID + "\n");
                        Log.i("ZenveTia", "BatchRecognize End CardID=" + model.mCardID);
                    }
                    // hasCard records that at least one pass processed cards, which decides the
                    // final broadcast.
                    mBatchInfos.clear();
                    hasCard = true;
                } else {
                    // Final broadcast with an empty card_id: card_number is 0 after at least one
                    // pass with cards, or -1 when the queue was empty from the start.
                    if(!mIsDestroy) {
                        Intent intent = new Intent();
                        intent.setAction("com.zenvetia.update");
                        intent.putExtra("card_id", "");
                        if (hasCard) {
                            intent.putExtra("card_number", 0);
                        } else {
                            intent.putExtra("card_number", -1);
                        }
                        sendBroadcast(intent);
                    }
                    break;
                }
            }

            // Cleared on the worker thread before onPostExecute resets mIsRecognizing, so a start
            // in that gap is turned away by BatchRecognizeThread.
            mIsRunning = false;
            LogUtil.writeToLogFile(BatchRecognizeService.this, "RecognizerTask doInBackground End\n");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground. Clearing mIsRecognizing lets the next
            // startRecognize launch a task, and all waiters on MainActivity.mBatchSignal are
            // woken.
            mIsRecognizing = false;

            synchronized (MainActivity.mBatchSignal) {
                Log.i("ZenveTia", "ServiceThread mSingal.notifyAll()");
                LogUtil.writeToLogFile(BatchRecognizeService.this, "mSingal.notifyAll()\n");
                MainActivity.mBatchSignal.notifyAll();
            }
        }
    }
}
