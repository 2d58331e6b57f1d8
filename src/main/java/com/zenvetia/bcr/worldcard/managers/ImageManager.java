/*
 * Builds the file paths for each card's stored images, loads those images as bitmaps scaled to a
 * target size, deletes them, and draws placeholder or text-only card previews from a layout. Every
 * path is a FileManager directory plus the card id and a fixed suffix. The load and delete methods
 * find a file only by rebuilding the same path that the getters return. Thumbnail loading also
 * fills a cache: the first profile or front image that loads is written to the thumbnail path, and
 * later calls read that file first.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Image Manager */
public class ImageManager {
  private static final String TAG = "ImageManager";

  // the image size
  // 输入图片压缩后的大小
  public static final int IMG_MAX_SIZE = 150 * 1024;

  // Only used for virtual card, because it does not have images
  // 作用：创建虚拟名片，因为只有条目信息，并没有名片图片
  public static String getVirtualImagePath(String cardId) {
    // For id "42" this gives IMAGES_PATH + "42.jpg", with no side suffix.
    return FileManager.IMAGES_PATH + cardId + ".jpg";
  }

  public static String getCardImagePath(String cardId, boolean isFront) {
    // For id "42" this gives "42Front.jpg" or "42Back.jpg" under IMAGES_PATH, and the card-image
    // loaders and deleters below rebuild exactly this name.
    String cardImagePath =
        FileManager.IMAGES_PATH + cardId + ((isFront) ? "Front" : "Back") + ".jpg";
    return cardImagePath;
  }

  public static String getSyncCardImagePath(String cardId) {
    // The "Sync" suffix keeps this file apart from the front and back images of the same id, e.g.
    // "42Sync.jpg".
    String cardImagePath = FileManager.IMAGES_PATH + cardId + "Sync" + ".jpg";
    return cardImagePath;
  }

  // 加载名片图片
  public static String getTempLoadImagePath(String cardId) {
    // For example, "42Load.jpg" in the same directory as the card images.
    String tmpLoadPath = FileManager.IMAGES_PATH + cardId + "Load" + ".jpg";
    return tmpLoadPath;
  }

  public static String getTempCardImagePath(String cardId, boolean isFront) {
    // The "_TMP_" separator gives names like "42_TMP_Front.jpg", so a temporary side image never
    // has the final name from getCardImagePath.
    return FileManager.IMAGES_PATH
        + cardId
        + "_TMP_"
        + ((isFront) ? "Front" : "Back")
        + ".jpg";
  }

  public static String getCardBitmapPath(String cardId, boolean isFront) {
    // Unlike the JPEG paths, this name has no extension and lives under BITMAPS_PATH, e.g.
    // "42Front".
    return FileManager.BITMAPS_PATH + cardId + ((isFront) ? "Front" : "Back");
  }

  public static String getProfileImagePath(String cardId) {
    // For example, "42Photo.jpg". Both the profile loader and the thumbnail fallback read this
    // path.
    return FileManager.IMAGES_PATH + cardId + "Photo.jpg";
  }

  public static String getThumbnailPath(String cardId) {
    // loadThumbnailForLayout writes its cache file under the same directory and name, so this
    // getter and that method must stay in step.
    return FileManager.THUMBNAILS_PATH + cardId + "_thumb.jpg";
  }

  // Load card image from application internal storage
  static public Bitmap loadCardImageForLayout(
      String cardId, boolean isFront, int maxWidth, int maxHeight) {
    Bitmap BCardImage = null;
    String path = ImageManager.getCardImagePath(cardId, isFront);

    // If the file is missing the method returns null rather than throwing, so callers must handle
    // a null bitmap.
    if (FileUtil.isFileExists(path)) {
      // load card image from file and resize image to fit in parent view
      BCardImage = BitmapUtil.loadBitmapAndSizeLimitBySampling(path, maxWidth, maxHeight);
    }

    return BCardImage;
  }

  // Load card image from application internal storage with clear style
  static public Bitmap loadClearCardImageForLayout(
      String cardId, boolean isFront, int maxWidth, int maxHeight) {
    Bitmap BCardImage = null;
    String path = ImageManager.getCardImagePath(cardId, isFront);

    // Same lookup as loadCardImageForLayout, but it decodes with loadClearBitmapForLayout; the
    // result is still null when the file is absent.
    if (FileUtil.isFileExists(path)) {
      BCardImage = BitmapUtil.loadClearBitmapForLayout(path, maxWidth, maxHeight);
    }

    return BCardImage;
  }

  // Load profile image from application internal storage
  static public Bitmap loadProfileImageForLayout(String cardId, int maxWidth, int maxHeight) {
    Bitmap bcardImage = null;
    String path = ImageManager.getProfileImagePath(cardId);

    // Profile photos go through the same clear loader as loadClearCardImageForLayout, and the
    // result is null when no photo is stored.
    if (FileUtil.isFileExists(path)) {
      // load profile image from file and resize image to fit in parent view
      bcardImage = BitmapUtil.loadClearBitmapForLayout(path, maxWidth, maxHeight);
    }

    return bcardImage;
  }

  /**
   * Tries, in order, a cached thumbnail, the profile photo, and then the front card image, and
   * returns the first that loads, or null. The back image is never used.
   */
  static public Bitmap loadThumbnailForLayout(Context context, String cardId) {
    Bitmap bcardImage = null;
    String pathThumbnail = ImageManager.getThumbnailPath(cardId);
    Log.i("Trace20210625", "pathThumbnail=" + pathThumbnail);
    Log.i("Trace20210818", "loadThumbnailForLayout pathThumbnail=" + pathThumbnail);
    // check if thumbnail exist
    if (FileUtil.isFileExists(pathThumbnail)) {
      bcardImage = BitmapUtil.loadBitmapAndSizeLimitBySampling(pathThumbnail, 1);
      return bcardImage;
    }
    // if not, check if profile image exist
    String pathProfile = ImageManager.getProfileImagePath(cardId);
    Log.i("Trace20210818", "loadThumbnailForLayout pathProfile=" + pathProfile);
    // if not, check if card front image exist
    String pathCardImage = ImageManager.getCardImagePath(cardId, true);
    Log.i("Trace20210818", "loadThumbnailForLayout pathCardImage=" + pathCardImage);

    // prepare variable
    int width = (int) context.getResources().getDimension(R.dimen.width_cardholder_entry_avatar);
    // Each side is capped at 600 px. For example, an avatar dimension of 720 px becomes 600 and
    // one of 96 stays 96.
    int maxWidth = Math.min(width, 600);
    int height = (int) context.getResources().getDimension(R.dimen.height_cardholder_entry_avatar);
    int maxHeight = Math.min(height, 600);
    // display profile first
    if (FileUtil.isFileExists(pathProfile)) {
      bcardImage = BitmapUtil.loadClearBitmapForLayout(pathProfile, maxWidth, maxHeight);
      // A null decode falls through to the front image instead of returning early.
      if (bcardImage != null) {
        // save thumbnail
        BitmapUtil.saveBitmapToJPG(bcardImage, FileManager.THUMBNAILS_PATH, cardId + "_thumb.jpg");
        return bcardImage;
      }
    }
    // display card front image then
    if (FileUtil.isFileExists(pathCardImage)) {
      // Only the front side is tried. The result is saved as the thumbnail on the same terms as
      // the profile photo.
      bcardImage = BitmapUtil.loadClearBitmapForLayout(pathCardImage, maxWidth, maxHeight);
      if (bcardImage != null) {
        // save thumbnail
        BitmapUtil.saveBitmapToJPG(bcardImage, FileManager.THUMBNAILS_PATH, cardId + "_thumb.jpg");
        return bcardImage;
      }
    }
    // no image available
    return null;
  }

  static public boolean deleteCardImage(String id, boolean isFront) {
    // Returns whatever FileUtil.deleteFile reports for the side's JPEG path.
    return FileUtil.deleteFile(ImageManager.getCardImagePath(id, isFront));
  }

  static public boolean deleteProfileImage(String id) {
    return FileUtil.deleteFile(ImageManager.getProfileImagePath(id));
  }

  static public boolean deleteThumbnail(String id) {
    return FileUtil.deleteFile(ImageManager.getThumbnailPath(id));
  }

  /**
   * Removes both side JPEGs, both stored bitmaps, the profile photo and the thumbnail, and ignores
   * each result.
   */
  static public void deleteCardAllImage(String id) {
    FileUtil.deleteFile(ImageManager.getCardImagePath(id, true));
    FileUtil.deleteFile(ImageManager.getCardImagePath(id, false));
    FileUtil.deleteFile(ImageManager.getCardBitmapPath(id, true));
    FileUtil.deleteFile(ImageManager.getCardBitmapPath(id, false));
    deleteProfileImage(id);
    // thumbnail 一併刪除
    deleteThumbnail(id);
  }

  public static String getLogoPhotoPath(int index) {
    // For index 3 this gives TEMP_PATH + "/photo3.jpg".
    return FileManager.TEMP_PATH + "/" + "photo" + index + ".jpg";
  }

  /**
   * Create a bitmap containing the image of "Deleted card" and return it.
   */
  public static Bitmap createDeletedCardImage(Context context, LayoutInflater inflater) {
    // Inflate the virtual card from layout
    ViewGroup rootViewOfVirtualCard =
        (ViewGroup) inflater.inflate(R.layout.deleted_card, null);

    // Set virtual card thumbnail image
    ImageView fakeCardThumbnail =
        (ImageView) rootViewOfVirtualCard.findViewById(R.id.fake_card_thumbnail);
    // The default profile drawable stands in for a photo, since a deleted card has no stored
    // image.
    fakeCardThumbnail.setImageResource(R.drawable.ic_no_profile_editor);

    // Set virtual card Name
    TextView fakeCardName = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_name);
    // The name line shows the deleted-card tip string, and every other view keeps its layout
    // default.
    fakeCardName.setText(R.string.Tip_NoCard_Deleted);

    // Create bitmap from View inflated from layout. When converting it to
    // Bitmap, we must specify its size exactly.
    // 创建名片预览图
    Bitmap cardPreviewBitmap =
        BitmapUtil.createBitmapFromView(
            rootViewOfVirtualCard,
            (int) context.getResources().getDimension(R.dimen.width_FakeCard),
            (int) context.getResources().getDimension(R.dimen.height_FakeCard));
    return cardPreviewBitmap;
  }
  /**
   * Builds the same preview as createDeletedCardImage from the same layout, except that the name
   * text is blank.
   */
  public static Bitmap createNoCardImage(Context context, LayoutInflater inflater) {
	    // Inflate the virtual card from layout
	    ViewGroup rootViewOfVirtualCard =
	        (ViewGroup) inflater.inflate(R.layout.deleted_card, null);

	    // Set virtual card thumbnail image
	    ImageView fakeCardThumbnail =
	        (ImageView) rootViewOfVirtualCard.findViewById(R.id.fake_card_thumbnail);
	    fakeCardThumbnail.setImageResource(R.drawable.ic_no_profile_editor);

	    // Set virtual card Name
	    TextView fakeCardName = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_name);
	    fakeCardName.setText("");

	    // Create bitmap from View inflated from layout. When converting it to
	    // Bitmap, we must specify its size exactly.
	    // 创建名片预览图
	    Bitmap cardPreviewBitmap =
	        BitmapUtil.createBitmapFromView(
	            rootViewOfVirtualCard,
	            (int) context.getResources().getDimension(R.dimen.width_FakeCard),
	            (int) context.getResources().getDimension(R.dimen.height_FakeCard));
	    return cardPreviewBitmap;
}
  /**
   * 创建虚拟名片
   */
  public static Bitmap createFakeCardImage(
      Context context, LayoutInflater inflater, CardModel card, boolean showFirstFullName) {
    // Inflate the virtual card from layout
	  // 显示 单纯的名片布局 fake_card 
    ViewGroup rootViewOfVirtualCard =
        (ViewGroup) inflater.inflate(R.layout.fake_card, null);

    // Set virtual card thumbnail image
    // 头像
    ImageView fakeCardThumbnail =
        (ImageView) rootViewOfVirtualCard.findViewById(R.id.fake_card_thumbnail);

    // The profile photo is sized to the card-viewer profile dimensions. A missing file gives null,
    // which selects the default drawable below.
    Bitmap imgProfile =
        loadProfileImageForLayout(
            card.mID,
            (int) context.getResources().getDimension(R.dimen.width_cardviewer_profile),
            (int) context.getResources().getDimension(R.dimen.height_cardviewer_profile));
    if (imgProfile == null) {
      // 使用默认头像
      fakeCardThumbnail.setImageResource(R.drawable.ic_no_profile_editor);
    } else {
      fakeCardThumbnail.setImageBitmap(imgProfile);
    }

    // Set virtual card Name
    // name
    TextView fakeCardName = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_name);
    // Only the first entry of list 0 is used. If that list is empty, the name view keeps its
    // layout text.
    if (card.mNormalizedFields.get(0).size() > 0) { // 若名字存在
      CardFieldModel normalizedNameField = card.mNormalizedFields.get(0).get(0);
      // When showFirstFullName is true, mData entries 1 to 3 are passed to CardModelManager to be
      // joined. Otherwise the field's stored mValue is shown as is.
      if (showFirstFullName) {
        // Combine the full name from first, middle, and last.
        // 组装全名 姓，中间名，名
        fakeCardName.setText(
            CardModelManager.getCombinedFullName(
                context,
                normalizedNameField.mData[1],
                normalizedNameField.mData[2],
                normalizedNameField.mData[3]));
      } else {
        fakeCardName.setText(normalizedNameField.mValue);
      }
    }

    // Set virtual card Professional
    // company
    TextView fakeCardCompany = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_company);
    // department
    TextView fakeCardDepartment =
        (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_department);
    // jobTitle
    TextView fakeCardJobTitle =
        (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_job_title);
    // The first entry of list 3 fills three views from mData entries 1, 4 and 6. An empty list
    // leaves all three with their layout text.
    if (card.mNormalizedFields.get(3).size() > 0) {
      CardFieldModel normalizedProfessionalField =
          card.mNormalizedFields.get(3).get(0);
      fakeCardCompany.setText(normalizedProfessionalField.mData[1]);
      fakeCardDepartment.setText(normalizedProfessionalField.mData[4]);
      fakeCardJobTitle.setText(normalizedProfessionalField.mData[6]);
    }

    // Set virtual card Mobile (the last mobile number wins)
    TextView fakeCardMobile = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_mobile);
    // The loop has no break, so each entry with subtype 603 overwrites the one before.
    for (CardFieldModel f : card.mNormalizedFields.get(1)) {
      if (f.mSubtype == 603) {
        fakeCardMobile.setText(f.mValue);
      }
    }

    // Set virtual card Address
    TextView fakeCardAddress1 = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_address1);
    String str1stAddress = "";
    String str1stWorkAddress = "";
    // The first entry is kept as a fallback, and the loop stops at the first subtype-301 entry.
    // For example, with entries A (other subtype), B (301), C (301), B is shown; with no 301
    // entry, A is shown.
    for (int i = 0; i < card.mNormalizedFields.get(4).size(); i++) {
      CardFieldModel normalizedAddressField =
          card.mNormalizedFields.get(4).get(i);
      if (i == 0) {
        str1stAddress = normalizedAddressField.mValue;
      }
      if (normalizedAddressField.mSubtype == 301) {
        str1stWorkAddress = normalizedAddressField.mValue;
        break;
      }
    }
    if (StringUtil.isValid(str1stWorkAddress)) {
      fakeCardAddress1.setText(str1stWorkAddress);
    } else {
      fakeCardAddress1.setText(str1stAddress);
    }

    // Set virtual card Phone
    TextView fakeCardPhone = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_phone);
    String str1stPhone = "";
    String str1stWorkPhone = "";
    String str1stFax = "";
    // This loop never breaks, because it must scan far enough to find both a Tel match and a Fax
    // match. The isValid guards keep only the first match of each kind.
    for (int i = 0; i < card.mNormalizedFields.get(1).size(); i++) {
      CardFieldModel normalizedPhoneField =
          card.mNormalizedFields.get(1).get(i);
      if (i == 0) {
        str1stPhone = normalizedPhoneField.mValue;
      }
      if (!StringUtil.isValid(str1stWorkPhone)
          && (normalizedPhoneField.mSubtype == 601
              || normalizedPhoneField.mSubtype == 602)) {
        str1stWorkPhone = "Tel: " + normalizedPhoneField.mValue;
      }

      if (!StringUtil.isValid(str1stFax)
          && (normalizedPhoneField.mSubtype == 607
              || normalizedPhoneField.mSubtype == 608)) {
        str1stFax = "Fax: " + normalizedPhoneField.mValue;
      }
    }

    // The fallback is the first entry's raw value, without the "Tel: " prefix.
    if (!StringUtil.isValid(str1stWorkPhone)) {
      str1stWorkPhone = str1stPhone;
    }

    if (StringUtil.isValid(str1stWorkPhone)) {
      // The two-space separator is added only when there is a phone to separate. For example,
      // "Tel: 123" and "Fax: 456" become "Tel: 123  Fax: 456". With only a 607 entry F, the text
      // becomes F's value, two spaces, then "Fax: " and F's value.
      str1stWorkPhone += "  ";
    }

    str1stWorkPhone += str1stFax;
    fakeCardPhone.setText(str1stWorkPhone);

    // Set virtual card Email
    TextView fakeCardEmail = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_email);
    String str1stEmail = "";
    String str1stWorkEmail = "";
    // Works like the address loop: the first entry is the fallback, and the first subtype-701
    // entry wins and ends the scan.
    for (int i = 0; i < card.mNormalizedFields.get(2).size(); i++) {
      CardFieldModel normalizedEmailField =
          card.mNormalizedFields.get(2).get(i);
      if (i == 0) {
        str1stEmail = normalizedEmailField.mValue;
      }
      if (normalizedEmailField.mSubtype == 701) {
        str1stWorkEmail = normalizedEmailField.mValue;
        break;
      }
    }
    if (StringUtil.isValid(str1stWorkEmail)) {
      fakeCardEmail.setText(str1stWorkEmail);
    } else {
      fakeCardEmail.setText(str1stEmail);
    }

    // Set virtual card WebURL
    TextView fakeCardWebURL = (TextView) rootViewOfVirtualCard.findViewById(R.id.fake_card_website);
    String str1stWebURL = "";
    String str1stWorkWebURL = "";
    // Works like the address loop, with subtype 802 taking priority over the first entry.
    for (int i = 0; i < card.mNormalizedFields.get(5).size(); i++) {
      CardFieldModel normalizedWebsiteField =
          card.mNormalizedFields.get(5).get(i);
      if (i == 0) {
        str1stWebURL = normalizedWebsiteField.mValue;
      }
      if (normalizedWebsiteField.mSubtype == 802) {
        str1stWorkWebURL = normalizedWebsiteField.mValue;
        break;
      }
    }
    if (StringUtil.isValid(str1stWorkWebURL)) {
      fakeCardWebURL.setText(str1stWorkWebURL);
    } else {
      fakeCardWebURL.setText(str1stWebURL);
    }

    // Create bitmap from View inflated from above layout
    // 达到显示效果后开始创建bitmap
    Bitmap cardPreviewBitmap =
        BitmapUtil.createBitmapFromView(
            rootViewOfVirtualCard,
            (int) context.getResources().getDimension(R.dimen.width_FakeCard),
            (int) context.getResources().getDimension(R.dimen.height_FakeCard));
    return cardPreviewBitmap;
  }

  public static float convertDpToPixel(float dp, Context context) {
    // 160 dpi is Android's baseline density. At 320 dpi the factor is 2, so 10 dp becomes 20 px.
    float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    return px;
  }

  public static float convertPixelsToDp(float px, Context context) {
    // This is the inverse of convertDpToPixel. At 480 dpi the factor is 3, so 30 px becomes 10 dp.
    float dp = px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    return dp;
  }

  /**
   * 压缩名片图片
   *
   * @param sourceFilePath 源图片路径
   * @param maxCount 最大尝试压缩次数
   * @param targetFilePath 尝试压缩后要保存至的目标路径
   */
  public static void limitCardImageSize(String sourceFilePath, int maxCount, String targetFilePath) {
    FileOutputStream out = null; // 压缩输出流
    Bitmap temp = null; // 临时Bitmap
    // If the source is missing, nothing is written and the target path is left untouched.
    if (FileUtil.isFileExists(sourceFilePath)) {
      // Copying first means a source already within IMG_MAX_SIZE (153,600 bytes) reaches the
      // target byte for byte and the loop never runs.
      FileUtil.copyFile(sourceFilePath, targetFilePath);

      int count = 0;
      // The file size is read again on each pass. At most maxCount passes run, so a maxCount of 0
      // leaves a plain copy even when it is too large.
      while (new File(targetFilePath).length() > IMG_MAX_SIZE && count < maxCount) {
        try {
          // 重新解码取得Bitmap
          temp = BitmapFactory.decodeFile(sourceFilePath);
          // An undecodable source leaves the unchanged copy at the target.
          if (temp == null) {
            break;
          }
          out = new FileOutputStream(new File(targetFilePath));
          // 例如，若第一次压缩画质为70，压缩后仍然大于maxsize，则再将画质压缩至55，依此类推至少压缩至5
          int quality = Math.max(70 - (count * 15), 5);
          temp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (temp != null) {
            // Recycling each pass frees the decoded pixels before the next pass decodes the source
            // again.
            temp.recycle();
          }
          if (out != null) {
            try {
              out.flush();
              out.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // The count also advances when a write throws, so repeated failures still end the loop
        // after maxCount passes.
        count++;
      }
    }
  }
}
