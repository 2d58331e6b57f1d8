/*
 * Exports business cards as CSV in one of several layouts chosen by FORMAT. exportCSV opens one
 * writer on the target path, with a charset that depends on the format. It loads each listed card
 * and hands it to a row writer for that format, along with a running count that makes the row
 * writer emit a header line before the first row only. The row writers flatten each card's
 * normalized field lists into fixed columns; extra values are either joined with " ::: " (Gmail)
 * or moved into the note column (Outlook, iWorks). Cells go through appendValue, or
 * appendValueByLocal for Outlook, which quote strings, convert dates and add the comma; progress
 * goes to an optional Handler, and a file that received no card is deleted.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Handler;

import com.zenvetia.bcr.worldcard.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static and no mutable state is kept between calls. Each export run owns its own
 * Writer, which exportCSV passes down to the row writer and then to the cell helpers, so rows from
 * two concurrent runs cannot mix unless they write to the same path.
 */
public class CSV_IO
{
    /**
     * Value of Message.what for progress messages posted by exportCSV. arg1 carries a percentage
     * from 1 to 100 after a successful row, or -1 when the last row write reported failure; arg2
     * is always 0.
     */
    public static final int MESSAGE_CSV_STEP_COUNT = 4000;

    /**
     * Writes the listed cards to filepath in the given format and returns the result of the last
     * row write attempted, or false when no row was written. The header depends on the count
     * passed as order being 1 for the first written card, so the per-card calls must stay in list
     * order and use the shared counter. A null or empty path writes nothing and returns false
     * without posting progress.
     */
    public static boolean exportCSV(final Context context, final ArrayList<String> cardUUIDList, final int format, final Handler handler, final String filepath)
    {
        // Holds the return value of the most recent row writer call. Because it is not reset per
        // card, a card skipped by the existence or null check reports the same progress outcome as
        // the card before it, and a skip before any card is written reports -1.
        boolean bResult = false;

        // Counts cards whose model loaded, before the format switch runs. It doubles as the order
        // argument, so the first written card sees 1 and triggers the header, and it decides at
        // the end whether the output file is deleted as empty.
        int writeCount = 0;
        // An empty or null path skips all work, including file creation, so no stray file is left
        // behind and the method returns false.
        if (filepath!=null && filepath.length()>0)
        {
            try
            {
                String charset = "UTF-8";

                // The charset must be chosen before the writer is opened, because every later
                // append is encoded with it. OUTLOOK uses a charset that depends on the locale.
                // EXCEL2003, IWORKS, UTF8 and unknown formats use UTF-8.
                switch (format)
                {
                    case FORMAT.OUTLOOK:
                        charset = getCharSet();
                        break;

                    case FORMAT.EXCEL2003:
                        charset = "UTF-8";
                        break;

                    case FORMAT.IWORKS:
                        break;

                    // Java's "UTF-16" encoder writes a byte-order mark followed by big-endian code
                    // units, so Gmail files start with a BOM, unlike the UTF-8 formats.
                    case FORMAT.GMAIL:
                        charset = "UTF-16";
                        break;

                    case FORMAT.UTF8:
                        break;

                    default:
                        break;
                }

                final File file = new File(filepath);
                // Creating the FileOutputStream creates or truncates the file immediately, even if
                // no card is later written; the writeCount check after the loop removes such a
                // file. BufferedWriter means rows reach disk only on flush, close or a full
                // buffer.
                final Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));

                // One-based position in cardUUIDList, used only for the progress percentage. It
                // advances for skipped cards too, so progress reflects cards examined, not cards
                // written.
                int i = 1;
                for (final String cardUUID : cardUUIDList)
                {
                    // Cards that fail this existence check, or whose completed model comes back
                    // null, write nothing but still advance i and still post progress below.
                    if (Card.queryCardExist(cardUUID, 1))
                    {
                        CardModel model = Card.queryCompletedCard(context, cardUUID);
                        if (model != null)
                        {
                            // Incremented before the format is known, so the first loaded card
                            // passes order 1 to whichever row writer runs and that writer emits
                            // the header line.
                            writeCount++;
                            switch (format)
                            {
                                case FORMAT.OUTLOOK:
                                    bResult = exportCSVForOutlook(context, out, model, writeCount);
                                    break;

                                case FORMAT.EXCEL2003:
                                    bResult = exportCSVForExcel(context, out, model, writeCount);
                                    break;

                                case FORMAT.IWORKS:
                                    bResult = exportCSVForIWorks(context, out, model, writeCount);
                                    break;

                                case FORMAT.GMAIL:
                                    bResult = exportCSVForGmail(context, out, model, writeCount);
                                    break;

                                // UTF8 shares the iWorks row layout; only the charset could
                                // differ, and for UTF8 it stays UTF-8 as well, so the two formats
                                // produce the same bytes.
                                case FORMAT.UTF8:
                                    bResult = exportCSVForIWorks(context, out, model, writeCount);
                                    break;

                                // An unknown format writes no row, yet writeCount has already
                                // grown, so the file is kept with no content and bResult stays at
                                // its previous value.
                                default:
                                    break;
                            }
                        }
                    }

                    // The percentage uses integer division on the list size. Example: with 3
                    // cards, the messages carry 33, 66 and 100. The size cannot be 0 here because
                    // the loop body only runs for a non-empty list.
                    if (handler != null)
                    {
                        if (bResult)
                        {
                            handler.obtainMessage(MESSAGE_CSV_STEP_COUNT, i * 100 / cardUUIDList.size(), 0).sendToTarget();
                        }
                        else
                        {
                            // -1 tells the handler that the latest row write did not succeed; the
                            // loop still continues with the next card rather than aborting.
                            handler.obtainMessage(MESSAGE_CSV_STEP_COUNT, -1, 0).sendToTarget();
                        }
                    }

                    i++;
                }

                // Flushing before close pushes the buffered rows through the charset encoder into
                // the file; close then releases the stream.
                out.flush();
                out.close();
            }
            catch (IOException e)
            {
                // The exception is only logged. bResult keeps whatever the last row writer
                // returned, so a failure during flush or close can still be reported as success.
                e.printStackTrace();
            }

            // When no card loaded, the file created by the FileOutputStream above is removed so an
            // empty export leaves nothing at filepath. This also runs after an IOException, as
            // long as no card had been counted.
            if (writeCount==0)
            {
                // Delete empty file
                File file = new File(filepath);
                if (file.exists())
                {
                    file.delete();
                }
            }
        }

        // Reflects only the last attempted row, not an aggregate over all cards.
        return (bResult);
    }

    /**
     * Writes one card as a Gmail-layout CSV row, preceded by the header when order is 1. Each
     * value column is paired with a fixed type label column, and every value of a given subtype is
     * joined with " ::: " into one cell instead of spilling into the notes. Returns false only
     * when a direct append throws IOException; cell writes inside appendValue catch their own
     * exceptions.
     */
    private static boolean exportCSVForGmail(final Context context, final Writer out, final CardModel model, final int order)
    {
        boolean bSuccess = false;

        try
        {
            final String Gmail_field_name_anniversary = "Anniversary";
            final String Gmail_field_name_other = "Other";
            final String Gmail_field_name_home = "Home";
            final String Gmail_field_name_work = "Work";
            final String Gmail_field_name_mobile = "Mobile";
            final String Gmail_field_name_main = "Main";
            final String Gmail_field_name_work_fax = "Work Fax";
            final String Gmail_field_name_home_fax = "Home Fax";
            final String Gmail_field_name_pager = "Pager";
            final String Gmail_field_name_iphone = "iPhone";
            final String Gmail_field_name_google_voice = "Google Voice";
            final String Gmail_field_name_profile = "Profile";
            final String Gmail_field_name_blog = "Blog";
            final String Gmail_field_name_homepage = "Homepage";

            // The header line is 76 columns. The appendValue calls below produce exactly 76 cells
            // in the same order, so adding or moving a column requires editing both the header and
            // the matching append.
            if (order == 1)
            {
                out.append("Given Name,Additional Name,Family Name,Given Name Yomi,Family Name Yomi,Name Prefix,Name Suffix,Birthday,Event 1 - Type,Event 1 - Value,Event 2 - Type,Event 2 - Value,E-mail 1 - Type,E-mail 1 - Value,E-mail 2 - Type,E-mail 2 - Value,E-mail 3 - Type,E-mail 3 - Value,IM 1 - Service,IM 1 - Value,Organization 1 - Name,Organization 1 - Yomi Name,Organization 1 - Title,Organization 1 - Department,Phone 1 - Type,Phone 1 - Value,Phone 2 - Type,Phone 2 - Value,Phone 3 - Type,Phone 3 - Value,Phone 4 - Type,Phone 4 - Value,Phone 5 - Type,Phone 5 - Value,Phone 6 - Type,Phone 6 - Value,Phone 7 - Type,Phone 7 - Value,Phone 8 - Type,Phone 8 - Value,Phone 9 - Type,Phone 9 - Value,Phone 10 - Type,Phone 10 - Value,Website 1 - Type,Website 1 - Value,Website 2 - Type,Website 2 - Value,Website 3 - Type,Website 3 - Value,Website 4 - Type,Website 4 - Value,Website 5 - Type,Website 5 - Value,Website 6 - Type,Website 6 - Value,Address 1 - Type,Address 1 - Street,Address 1 - City,Address 1 - Region,Address 1 - Postal Code,Address 1 - Country,Address 2 - Type,Address 2 - Street,Address 2 - City,Address 2 - Region,Address 2 - Postal Code,Address 2 - Country,Address 3 - Type,Address 3 - Street,Address 3 - City,Address 3 - Region,Address 3 - Postal Code,Address 3 - Country,Nickname,Notes");
                out.append("\n");
            }

            // Sets model.mDisplayName from the first name item, using element 2 of its data
            // between the model's first and last names. This changes the model passed in by the
            // caller; the columns below read the name item directly.
            if (model.mNormalizedFields.get(0).size() > 0)
            {
                for (CardFieldModel nameItem : model.mNormalizedFields.get(0))
                {
                    model.mDisplayName = CardModelManager.getCombinedFullName(context, model.mFirstName, nameItem.mData[2], model.mLastName);
                    break;
                }
            }

            String name_first = "";
            String name_last = "";
            String name_firstHiragana = "";
            String name_lastHiragana = "";
            String name_prefix = "";
            String name_suffix = "";

            // Only the first item of list 0 fills the name columns; further items are ignored in
            // this layout.
            if (model.mNormalizedFields.get(0).size() > 0)
            {
                final Iterator<CardFieldModel> fieldIterator = model.mNormalizedFields.get(0).iterator();
                if (fieldIterator.hasNext())
                {
                    final CardFieldModel item = fieldIterator.next();
                    name_first = item.mData[1];
                    name_firstHiragana = item.mData[5];
                    name_last = item.mData[3];
                    name_lastHiragana = item.mData[7];
                    name_prefix = item.mData[0];
                    name_suffix = item.mData[4];
                }
            }
            appendValue(out, TYPE.STRING, name_first);
            // The Additional Name column is always written empty.
            appendValue(out, TYPE.STRING, "");
            appendValue(out, TYPE.STRING, name_last);
            appendValue(out, TYPE.STRING, name_firstHiragana);
            appendValue(out, TYPE.STRING, name_lastHiragana);
            appendValue(out, TYPE.STRING, name_prefix);
            appendValue(out, TYPE.STRING, name_suffix);

            String event_birthday_value = "";
            // Every non-empty item is processed and each overwrites the previous result, so the
            // last item in the list wins.
            if (model.mNormalizedFields.get(7).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(7))
                {
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        // Replacing T with a space lets the split drop any time part. Example:
                        // "1990/05/12T00:00:00Z" becomes "1990/05/12 00:00:00Z", keeps the piece
                        // "1990/05/12", and ends as "1990-05-12".
                        event_birthday_value = fieldItem.mValue.replace('T', ' ');
                        final String[] pieces = event_birthday_value.split(" ");
                        if (pieces!=null && pieces.length>0)
                        {
                            event_birthday_value = pieces[0];
                            event_birthday_value = event_birthday_value.trim();
                        }
                        event_birthday_value = event_birthday_value.replace('/', '-');
                    }
                }
            }
            appendValue(out, TYPE.DATE, event_birthday_value);


            String event2_value = "";
            String event3_value = "";
            // Items of list 8 are split by subtype: 1002 goes to the Event 1 value labeled
            // Anniversary, and 1003 to Event 2 labeled Other. Other subtypes are dropped. Multiple
            // values of one subtype are joined, e.g. "2001-06-01 ::: 2005-09-09".
            if (model.mNormalizedFields.get(8).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(8))
                {
                    String value = "";

                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        value = fieldItem.mValue.replace('T', ' ');
                        final String[] pieces = value.split(" ");
                        if (pieces!=null && pieces.length>0)
                        {
                            value = pieces[0];
                            value = value.trim();
                        }
                    }

                    switch (fieldItem.mSubtype)
                    {
                        case 1002:
                            if (value!=null && value.length()>0)
                            {
                                if (event2_value.length()>0)
                                {
                                    event2_value += " ::: ";
                                }
                                value = value.replace('/', '-');
                                event2_value += value;
                            }
                            break;

                        case 1003:
                            if (value!=null && value.length()>0)
                            {
                                if (event3_value.length()>0)
                                {
                                    event3_value += " ::: ";
                                }
                                value = value.replace('/', '-');
                                event3_value += value;
                            }
                            break;
                    }
                }

            }
            // Each event value cell is preceded by a fixed type label, matching the Type/Value
            // column pairs in the header.
            appendValue(out, TYPE.STRING, Gmail_field_name_anniversary);
            appendValue(out, TYPE.DATE, event2_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_other);
            appendValue(out, TYPE.DATE, event3_value);

            String email_1_value = "";
            String email_2_value = "";
            String email_3_value = "";

            // Subtype 702 fills E-mail 1, labeled Home; 701 fills E-mail 2, labeled Work; 703
            // fills E-mail 3, labeled Other. Empty values and other subtypes are skipped. The
            // cells are written in slot order, not subtype order.
            if (model.mNormalizedFields.get(2).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(2))
                {
                    switch (fieldItem.mSubtype)
                    {
                        case 701:
                            if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                            {
                                if (email_2_value.length() > 0)
                                {
                                    email_2_value += " ::: ";
                                }
                                email_2_value += fieldItem.mValue;
                            }
                            break;

                        case 702:
                            if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                            {
                                if (email_1_value.length()>0)
                                {
                                    email_1_value += " ::: ";
                                }
                                email_1_value += fieldItem.mValue;
                            }
                            break;

                        case 703:
                            if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                            {
                                if (email_3_value.length()>0)
                                {
                                    email_3_value += " ::: ";
                                }
                                email_3_value += fieldItem.mValue;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            appendValue(out, TYPE.STRING, Gmail_field_name_home);
            appendValue(out, TYPE.STRING, email_1_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_work);
            appendValue(out, TYPE.STRING, email_2_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_other);
            appendValue(out, TYPE.STRING, email_3_value);

            // All IM items are packed into the single IM 1 Service/Value pair. Services and values
            // are built as two parallel " ::: "-joined lists, e.g. "Skype ::: QQ" with "alice :::
            // 12345".
            String im_value = "";
            String im_service = "";
            if (model.mNormalizedFields.get(6).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(6))
                {
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        // The separator is added to both lists whenever the service list is
                        // non-empty, so the nth service lines up with the nth value.
                        if (im_service.length()>0)
                        {
                            im_service += " ::: ";
                            im_value += " ::: ";
                        }

                        switch (fieldItem.mSubtype)
                        {
                            case 901:
                                im_service += "Skype";
                                break;

                            case 902:
                                im_service += "MSN";
                                break;

                            case 903:
                                im_service += "Yahoo!";
                                break;

                            case 904:
                                im_service += "ICQ";
                                break;

                            case 905:
                                im_service += "QQ";
                                break;

                            case 906:
                                im_service += "Jabber";
                                break;

                            case 907:
                                im_service += "Google Talk";
                                break;

                            case 908:
                                im_service += "Aim";
                                break;

                            default:
                                break;
                        }

                        im_value += fieldItem.mValue;
                    }
                }
            }
            appendValue(out, TYPE.STRING, im_service);
            appendValue(out, TYPE.STRING, im_value);

            String company = "";
            String companyHiragana = "";
            String title = "";
            String department = "";
            // Only the first organization item is exported. Data elements 1, 2, 6 and 4 fill name,
            // yomi name, title and department, in that column order.
            if (model.mNormalizedFields.get(3).size() > 0)
            {
                final Iterator<CardFieldModel> orgItemIterator = model.mNormalizedFields.get(3).iterator();
                if (orgItemIterator.hasNext())
                {
                    final CardFieldModel item = orgItemIterator.next();
                    company = item.mData[1];
                    companyHiragana = item.mData[2];
                    title = item.mData[6];
                    department = item.mData[4];
                }
            }
            appendValue(out, TYPE.STRING, company);
            appendValue(out, TYPE.STRING, companyHiragana);
            appendValue(out, TYPE.STRING, title);
            appendValue(out, TYPE.STRING, department);

            String workPhone = "";
            String homePhone = "";
            String workFax = "";
            String homeFax = "";
            String mainPhone = "";
            String pagerPhone = "";
            String mobilePhone = "";
            String iPhone = "";
            String googleVoice = "";
            String otherPhone = "";

            // Each recognized phone subtype has its own cell, and repeats of a subtype are joined.
            // Example: two 601 items "111" and "222" produce "111 ::: 222" under the Work label.
            // Empty values and subtypes not listed here are dropped.
            if (model.mNormalizedFields.get(1).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(1))
                {
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            case 601:
                                if (workPhone.length() > 0)
                                {
                                    workPhone += " ::: ";
                                }
                                workPhone += fieldItem.mValue;
                                break;

                            case 602:
                                if (homePhone.length()>0)
                                {
                                    homePhone += " ::: ";
                                }
                                homePhone += fieldItem.mValue;
                                break;

                            case 607:
                                if (workFax.length()>0)
                                {
                                    workFax += " ::: ";
                                }
                                workFax += fieldItem.mValue;
                                break;

                            case 608:
                                if (homeFax.length()>0)
                                {
                                    homeFax += " ::: ";
                                }
                                homeFax += fieldItem.mValue;
                                break;

                            case 604:
                                if (mainPhone.length()>0)
                                {
                                    mainPhone += " ::: ";
                                }
                                mainPhone += fieldItem.mValue;
                                break;

                            case 603:
                                if (mobilePhone.length()>0)
                                {
                                    mobilePhone += " ::: ";
                                }
                                mobilePhone += fieldItem.mValue;
                                break;

                            case 605:
                                if (iPhone.length()>0)
                                {
                                    iPhone += " ::: ";
                                }
                                iPhone += fieldItem.mValue;
                                break;

                            case 606:
                                if (pagerPhone.length()>0)
                                {
                                    pagerPhone += " ::: ";
                                }
                                pagerPhone += fieldItem.mValue;
                                break;

                            case 609:
                                if (otherPhone.length()>0)
                                {
                                    otherPhone += " ::: ";
                                }
                                otherPhone += fieldItem.mValue;
                                break;

                            case 611:
                                if (googleVoice.length()>0)
                                {
                                    googleVoice += " ::: ";
                                }
                                googleVoice += fieldItem.mValue;
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            // Ten label/value pairs fill Phone 1 to Phone 10 in this fixed order, regardless of
            // which phone types the card has; an absent type still writes its label with an empty
            // value.
            appendValue(out, TYPE.STRING, Gmail_field_name_work);
            appendValue(out, TYPE.STRING, workPhone);
            appendValue(out, TYPE.STRING, Gmail_field_name_home);
            appendValue(out, TYPE.STRING, homePhone);
            appendValue(out, TYPE.STRING, Gmail_field_name_work_fax);
            appendValue(out, TYPE.STRING, workFax);
            appendValue(out, TYPE.STRING, Gmail_field_name_home_fax);
            appendValue(out, TYPE.STRING, homeFax);
            appendValue(out, TYPE.STRING, Gmail_field_name_mobile);
            appendValue(out, TYPE.STRING, mobilePhone);
            appendValue(out, TYPE.STRING, Gmail_field_name_iphone);
            appendValue(out, TYPE.STRING, iPhone);
            appendValue(out, TYPE.STRING, Gmail_field_name_main);
            appendValue(out, TYPE.STRING, mainPhone);
            appendValue(out, TYPE.STRING, Gmail_field_name_pager);
            appendValue(out, TYPE.STRING, pagerPhone);
            appendValue(out, TYPE.STRING, Gmail_field_name_google_voice);
            appendValue(out, TYPE.STRING, googleVoice);
            appendValue(out, TYPE.STRING, Gmail_field_name_other);
            appendValue(out, TYPE.STRING, otherPhone);

            String website1_value = "";
            String website2_value = "";
            String website3_value = "";
            String website4_value = "";
            String website5_value = "";
            String website6_value = "";

            // Website subtypes map to the six variables by number, not by column position: 802
            // becomes website1, 801 website2, 803 website3, 804 website4, 809 website5 and 810
            // website6. The write order below then decides the columns.
            if (model.mNormalizedFields.get(5).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(5))
                {
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            case 801:
                                if (website2_value.length()>0)
                                {
                                    website2_value += " ::: ";
                                }
                                website2_value += fieldItem.mValue;
                                break;

                            case 809:
                                if (website5_value.length()>0)
                                {
                                    website5_value += " ::: ";
                                }
                                website5_value += fieldItem.mValue;
                                break;

                            case 802:
                                if (website1_value.length()>0)
                                {
                                    website1_value += " ::: ";
                                }
                                website1_value += fieldItem.mValue;
                                break;

                            case 803:
                                if (website3_value.length()>0)
                                {
                                    website3_value += " ::: ";
                                }
                                website3_value += fieldItem.mValue;
                                break;

                            case 810:
                                if (website6_value.length()>0)
                                {
                                    website6_value += " ::: ";
                                }
                                website6_value += fieldItem.mValue;
                                break;

                            case 804:
                                if (website4_value.length()>0)
                                {
                                    website4_value += " ::: ";
                                }
                                website4_value += fieldItem.mValue;
                                break;

                            default:
                                break;
                        }
                    }
                }

            }
            // Written as Work, Home, Homepage, Blog, Profile, Other, which places website3 before
            // website2 and website4 last, unlike the variable numbering.
            appendValue(out, TYPE.STRING, Gmail_field_name_work);
            appendValue(out, TYPE.STRING, website1_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_home);
            appendValue(out, TYPE.STRING, website3_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_homepage);
            appendValue(out, TYPE.STRING, website2_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_blog);
            appendValue(out, TYPE.STRING, website5_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_profile);
            appendValue(out, TYPE.STRING, website6_value);
            appendValue(out, TYPE.STRING, Gmail_field_name_other);
            appendValue(out, TYPE.STRING, website4_value);

            String address1_street = "";
            String address1_city = "";
            String address1_state = "";
            String address1_zip = "";
            String address1_country = "";
            String address2_street = "";
            String address2_city = "";
            String address2_state = "";
            String address2_zip = "";
            String address2_country = "";
            String address3_street = "";
            String address3_city = "";
            String address3_state = "";
            String address3_zip = "";
            String address3_country = "";

            // Address items are not checked for empty values. Each item overwrites the slot for
            // its subtype, so when a card has two 301 addresses the later one is exported.
            if (model.mNormalizedFields.get(4).size() > 0)
            {
                for (CardFieldModel item : model.mNormalizedFields.get(4))
                {
                    // Subtype 301 fills the Work columns and 302 the Home columns. Element 7 is
                    // parsed as an integer when non-empty, so it must hold digits; the parsed
                    // value stays local to each case.
                    switch (item.mSubtype)
                    {
                        case 301:
                            address1_street = item.mData[0];
                            address1_city = item.mData[1];
                            address1_state = item.mData[2];
                            address1_zip = item.mData[3];
                            address1_country = item.mData[4];
                            String address1_phoneticadm4 = item.mData[5];
                            String address1_countryCode = item.mData[7];

                            int address1_countryID = -1;
                            if (address1_countryCode.length()>0)
                            {
                                address1_countryID = Integer.valueOf(address1_countryCode);
                            }
                            break;

                        case 302:
                            address2_street = item.mData[0];
                            address2_city = item.mData[1];
                            address2_state = item.mData[2];
                            address2_zip = item.mData[3];
                            address2_country = item.mData[4];
                            String address2_phoneticadm4 = item.mData[5];
                            String address2_countryCode = item.mData[7];

                            int address2_countryID = -1;
                            if (address2_countryCode.length()>0)
                            {
                                address2_countryID = Integer.valueOf(address2_countryCode);
                            }
                            break;

                        // Subtype 303 and any unrecognized subtype share the third slot, labeled
                        // Other.
                        case 303:
                        default:
                            address3_street = item.mData[0];
                            address3_city = item.mData[1];
                            address3_state = item.mData[2];
                            address3_zip = item.mData[3];
                            address3_country = item.mData[4];
                            String address3_phoneticadm4 = item.mData[5];
                            String address3_countryCode = item.mData[7];

                            int address3_countryID = -1;
                            if (address3_countryCode.length()>0)
                            {
                                address3_countryID = Integer.valueOf(address3_countryCode);
                            }
                            break;
                    }
                }
            }
            // Each address pair writes the label followed by street, city, region, postal code and
            // country, in the header's order.
            appendValue(out, TYPE.STRING, Gmail_field_name_work);
            appendValue(out, TYPE.STRING, address1_street);
            appendValue(out, TYPE.STRING, address1_city);
            appendValue(out, TYPE.STRING, address1_state);
            appendValue(out, TYPE.STRING, address1_zip);
            appendValue(out, TYPE.STRING, address1_country);
            appendValue(out, TYPE.STRING, Gmail_field_name_home);
            appendValue(out, TYPE.STRING, address2_street);
            appendValue(out, TYPE.STRING, address2_city);
            appendValue(out, TYPE.STRING, address2_state);
            appendValue(out, TYPE.STRING, address2_zip);
            appendValue(out, TYPE.STRING, address2_country);
            appendValue(out, TYPE.STRING, Gmail_field_name_other);
            appendValue(out, TYPE.STRING, address3_street);
            appendValue(out, TYPE.STRING, address3_city);
            appendValue(out, TYPE.STRING, address3_state);
            appendValue(out, TYPE.STRING, address3_zip);
            appendValue(out, TYPE.STRING, address3_country);

            String nickname = "";
            // Only the first nickname item is exported.
            if (model.mNormalizedFields.get(9).size() > 0)
            {
                final Iterator<CardFieldModel> orgItemIterator = model.mNormalizedFields.get(9).iterator();
                if (orgItemIterator.hasNext())
                {
                    final CardFieldModel item = orgItemIterator.next();
                    nickname = item.mValue;
                }
            }
            appendValue(out, TYPE.STRING, nickname);

            String note = "";
            if (model.mNormalizedFields.get(11).size() > 0)
            {
                final Iterator<CardFieldModel> noteItemIterator = model.mNormalizedFields.get(11).iterator();
                if (noteItemIterator.hasNext())
                {
                    final CardFieldModel item = noteItemIterator.next();
                    note = item.mValue;
                }
            }
            // The Notes cell is the last column, so isLast suppresses the trailing comma before
            // the newline ends the row.
            appendValue(out, TYPE.STRING, note, true);

            out.append("\n");

            // Reached only after every direct append succeeded; failures inside appendValue are
            // logged there and do not clear this flag.
            bSuccess = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * Writes one card as an Outlook-layout row of 40 columns, with a CRLF line ending. Each column
     * keeps one value, or two for work and home phones and three for e-mail, and everything else
     * becomes a labeled line inside the note cell. Cells go through appendValueByLocal, which
     * drops a value when the locale round-trip fails and formats dates with a different pattern
     * than appendValue. Returns true whenever it returns, because every helper catches its own
     * IOException.
     */
    private static boolean exportCSVForOutlook(final Context context, final Writer out, final CardModel model,
                                               final int order)
    {
        // The header comes from localized string resources, so its text follows the device
        // language, while the encoding follows the device country through getCharSet.
        if (order == 1)
        {
            String title_name_prefix = context.getResources().getString(R.string.Data_outlook_field_name_prefix);
            String title_name_first = context.getResources().getString(R.string.Data_outlook_field_name_first);
            String title_name_middle = context.getResources().getString(R.string.Data_outlook_field_name_middle);
            String title_name_last = context.getResources().getString(R.string.Data_outlook_field_name_last);
            String title_name_suffix = context.getResources().getString(R.string.Data_outlook_field_name_suffix);
            String title_org_company = context.getResources().getString(R.string.Data_outlook_field_org_company);
            String title_org_department = context.getResources().getString(R.string.Data_outlook_field_org_department);
            String title_org_job_title = context.getResources().getString(R.string.Data_outlook_field_org_job_title);
            String title_address_work_street = context.getResources().getString(R.string.Data_outlook_field_address_work_street);
            String title_address_work_city = context.getResources().getString(R.string.Data_outlook_field_address_work_city);
            String title_address_work_state = context.getResources().getString(R.string.Data_outlook_field_address_work_state);
            String title_address_work_zip = context.getResources().getString(R.string.Data_outlook_field_address_work_postal_code);
            String title_address_work_country = context.getResources().getString(R.string.Data_outlook_field_address_work_country);
            String title_address_home_street = context.getResources().getString(R.string.Data_outlook_field_address_home_street);
            String title_address_home_city = context.getResources().getString(R.string.Data_outlook_field_address_home_city);
            String title_address_home_state = context.getResources().getString(R.string.Data_outlook_field_address_home_state);
            String title_address_home_zip = context.getResources().getString(R.string.Data_outlook_field_address_home_postal_code);
            String title_address_home_country = context.getResources().getString(R.string.Data_outlook_field_address_home_country);
            String title_address_other_street = context.getResources().getString(R.string.Data_outlook_field_address_other_street);
            String title_address_other_city = context.getResources().getString(R.string.Data_outlook_field_address_other_city);
            String title_address_other_state = context.getResources().getString(R.string.Data_outlook_field_address_other_state);
            String title_address_other_zip = context.getResources().getString(R.string.Data_outlook_field_address_other_postal_code);
            String title_address_other_country = context.getResources().getString(R.string.Data_outlook_field_address_other_country);
            String title_phone_work_fax = context.getResources().getString(R.string.Data_outlook_field_phone_work_fax);
            String title_phone_work = context.getResources().getString(R.string.Data_outlook_field_phone_work);
            String title_phone_work2 = context.getResources().getString(R.string.Data_outlook_field_phone_work2);
            String title_phone_home_fax = context.getResources().getString(R.string.Data_outlook_field_phone_home_fax);
            String title_phone_home = context.getResources().getString(R.string.Data_outlook_field_phone_home);
            String title_phone_home2 = context.getResources().getString(R.string.Data_outlook_field_phone_home2);
            String title_phone_pager = context.getResources().getString(R.string.Data_outlook_field_phone_pager);
            String title_phone_main = context.getResources().getString(R.string.Data_outlook_field_phone_main);
            String title_phone_mobile = context.getResources().getString(R.string.Data_outlook_field_phone_mobile);
            String title_email_address = context.getResources().getString(R.string.Data_outlook_field_email_address);
            String title_email_address2 = context.getResources().getString(R.string.Data_outlook_field_email_address2);
            String title_email_address3 = context.getResources().getString(R.string.Data_outlook_field_email_address3);
            String title_web = context.getResources().getString(R.string.Data_outlook_field_web);
            String title_date_birthday = context.getResources().getString(R.string.Data_outlook_field_date_birthday);
            String title_date_anniversary = context.getResources().getString(R.string.Data_outlook_field_date_anniversary);
            String title_category = context.getResources().getString(R.string.Data_outlook_categories);
            String title_note = context.getResources().getString(R.string.Data_outlook_field_note);

            // Each title is quoted and followed by an explicit separator; the header has 40
            // titles, matching the 40 cells each row writes below.
            appendValueByTitle(out, title_name_prefix);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_name_first);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_name_middle);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_name_last);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_name_suffix);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_org_company);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_org_department);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_org_job_title);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_work_street);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_work_city);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_work_state);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_work_zip);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_work_country);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_home_street);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_home_city);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_home_state);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_home_zip);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_home_country);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_other_street);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_other_city);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_other_state);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_other_zip);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_address_other_country);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_work_fax);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_work);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_work2);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_home_fax);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_home);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_home2);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_pager);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_main);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_phone_mobile);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_email_address);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_email_address2);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_email_address3);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_web);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_date_birthday);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_date_anniversary);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_category);
            appendValueBySeparator(out, ",");
            appendValueByTitle(out, title_note);
            // The last title ends the header line with CRLF instead of a comma.
            appendValueBySeparator(out, "\r\n");
        }

        // Name overflow lines in note_other end with this CRLF, while all other overflow lines
        // below end with "\n".
        final String invalidSeparator = "\r\n";
        String name_first = "";
        String name_middle = "";
        String name_last = "";
        String name_prefix = "";
        String name_suffix = "";
        String note_other = "";

        // The counter i acts as a first-item flag. At 1 the next item fills the name columns and i
        // drops to 0; every later item appends labeled lines to note_other. The loop ends when the
        // iterator runs out in either state.
        if (model.mNormalizedFields.get(0).size() > 0)
        {
            final Iterator<CardFieldModel> nameItemIterator = model.mNormalizedFields.get(0).iterator();
            int i = 1;
            while (true)
            {
                if (i == 1)
                {
                    if (nameItemIterator.hasNext() == false)
                    {
                        break;
                    }

                    final CardFieldModel item = nameItemIterator.next();

                    name_first = item.mData[1];
                    name_last = item.mData[3];
                    name_middle = item.mData[2];
                    name_prefix = item.mData[0];
                    name_suffix = item.mData[4];

                    i--;
                }
                else
                {
                    // Only non-empty parts are noted. Example: a second name item with first "Ken"
                    // and last "Sato" adds "First : Ken\r\nLast : Sato\r\n".
                    if (nameItemIterator.hasNext())
                    {
                        final CardFieldModel item = nameItemIterator.next();
                        String tmp;
                        tmp = item.mData[1];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "First : " + tmp + invalidSeparator;
                        }
                        tmp = item.mData[3];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Last : " + tmp + invalidSeparator;
                        }

                        tmp = item.mData[5];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "First Phonetic : " + tmp + invalidSeparator;
                        }
                        tmp = item.mData[7];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Last Phonetic : " + tmp + invalidSeparator;
                        }

                        tmp = item.mData[2];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Middle : " + tmp + invalidSeparator;
                        }
                        tmp = item.mData[0];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Prefix : " + tmp + invalidSeparator;
                        }
                        tmp = item.mData[4];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Suffix : " + tmp + invalidSeparator;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        // Order must match the header: prefix, first, middle, last, suffix.
        appendValueByLocal(out, TYPE.STRING, name_prefix);
        appendValueByLocal(out, TYPE.STRING, name_first);
        appendValueByLocal(out, TYPE.STRING, name_middle);
        appendValueByLocal(out, TYPE.STRING, name_last);
        appendValueByLocal(out, TYPE.STRING, name_suffix);

        String organization_company = "";
        String organization_department = "";
        String organization_title = "";

        // Same first-item pattern as the names. The first organization fills company, department
        // and title; later ones add "Company :", "Company Phonetic :", "Job Title :" and
        // "Department :" lines to the notes.
        if (model.mNormalizedFields.get(3).size() > 0)
        {
            final Iterator<CardFieldModel> orgItemIterator = model.mNormalizedFields.get(3).iterator();
            int i = 1;
            while (true)
            {
                if (i == 1 && orgItemIterator.hasNext())
                {
                    final CardFieldModel item = orgItemIterator.next();

                    organization_company = item.mData[1];
                    organization_title = item.mData[6];
                    organization_department = item.mData[4];

                    i--;
                }
                else
                {
                    if (orgItemIterator.hasNext())
                    {
                        final CardFieldModel item = orgItemIterator.next();
                        String tmp;
                        tmp = item.mData[1];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Company : " + tmp + "\n";
                        }
                        tmp = item.mData[2];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Company Phonetic : " + tmp + "\n";
                        }
                        tmp = item.mData[6];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Job Title : " + tmp + "\n";
                        }
                        tmp = item.mData[4];
                        if (tmp != null && tmp.length() > 0)
                        {
                            note_other += "Department : " + tmp + "\n";
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        appendValueByLocal(out, TYPE.STRING, organization_company);
        appendValueByLocal(out, TYPE.STRING, organization_department);
        appendValueByLocal(out, TYPE.STRING, organization_title);

        String address_street = "";
        String address_city = "";
        String address_state = "";
        String address_zip = "";
        String address_country = "";
        String address_street2 = "";
        String address_city2 = "";
        String address_state2 = "";
        String address_zip2 = "";
        String address_country2 = "";
        String address_street3 = "";
        String address_city3 = "";
        String address_state3 = "";
        String address_zip3 = "";
        String address_country3 = "";

        // One flag per subtype marks whether its five columns are taken. The first 301, 302 and
        // 303 items fill work, home and other in that order, even if their fields are empty. Later
        // items of the same subtype become single-line notes, and other subtypes are dropped.
        if (model.mNormalizedFields.get(4).size() > 0)
        {
            boolean workValue = false;
            boolean homeValue = false;
            boolean otherValue = false;

            for (CardFieldModel item : model.mNormalizedFields.get(4))
            {
                final String street = item.mData[0];
                final String city = item.mData[1];
                final String state = item.mData[2];
                final String zip = item.mData[3];
                final String country = item.mData[4];
                final String adm4 = item.mData[5];
                final String countryCodeStr = item.mData[7];

                if (item.mSubtype == 301)
                {
                    if (workValue == false)
                    {
                        address_street = street;
                        address_city = city;
                        address_state = state;
                        address_zip = zip;
                        address_country = country;
                        workValue = true;
                    }
                    else
                    {
                        // Builds a one-line address for the note. Element 7 is parsed as the
                        // country code when non-empty, otherwise -1 is passed; the system language
                        // chooses the formatting.
                        final String address = AddressUtil
                                .getFullAddress(street, city, state, zip, country, adm4,
                                        countryCodeStr.length() > 0 ? Integer.valueOf(countryCodeStr) : -1, -1, AddressUtil.getSystemLanguage(),
                                        true);
                        if (address != null && address.length() > 0)
                        {
                            note_other += "Address (Work) : " + address + "\n";
                        }
                    }
                }
                else
                {
                    if (item.mSubtype == 302)
                    {
                        if (homeValue == false)
                        {
                            address_street2 = street;
                            address_city2 = city;
                            address_state2 = state;
                            address_zip2 = zip;
                            address_country2 = country;
                            homeValue = true;
                        }
                        else
                        {
                            final String address = AddressUtil
                                    .getFullAddress(street, city, state, zip, country, adm4,
                                            countryCodeStr.length() > 0 ? Integer.valueOf(countryCodeStr) : -1, -1, AddressUtil.getSystemLanguage(),
                                            true);
                            if (address != null && address.length() > 0)
                            {
                                note_other += "Address (Home) : " + address + "\n";
                            }
                        }
                    }
                    else
                    {
                        if (item.mSubtype == 303)
                        {
                            if (otherValue == false)
                            {
                                address_street3 = street;
                                address_city3 = city;
                                address_state3 = state;
                                address_zip3 = zip;
                                address_country3 = country;
                                otherValue = true;
                            }
                            else
                            {
                                final String address = AddressUtil.getFullAddress(street, city, state, zip, country, adm4,
                                        countryCodeStr.length() > 0 ? Integer.valueOf(countryCodeStr) : -1, -1,
                                        AddressUtil.getSystemLanguage(), true);
                                if (address != null && address.length() > 0)
                                {
                                    note_other += "Address (Other) : " + address + "\n";
                                }
                            }
                        }
                    }
                }
            }
        }
        // Fifteen cells: work, home and other address groups, each with street, city, state, zip
        // and country, matching the header.
        appendValueByLocal(out, TYPE.STRING, address_street);
        appendValueByLocal(out, TYPE.STRING, address_city);
        appendValueByLocal(out, TYPE.STRING, address_state);
        appendValueByLocal(out, TYPE.STRING, address_zip);
        appendValueByLocal(out, TYPE.STRING, address_country);
        appendValueByLocal(out, TYPE.STRING, address_street2);
        appendValueByLocal(out, TYPE.STRING, address_city2);
        appendValueByLocal(out, TYPE.STRING, address_state2);
        appendValueByLocal(out, TYPE.STRING, address_zip2);
        appendValueByLocal(out, TYPE.STRING, address_country2);
        appendValueByLocal(out, TYPE.STRING, address_street3);
        appendValueByLocal(out, TYPE.STRING, address_city3);
        appendValueByLocal(out, TYPE.STRING, address_state3);
        appendValueByLocal(out, TYPE.STRING, address_zip3);
        appendValueByLocal(out, TYPE.STRING, address_country3);

        String phone_work_fax = "";
        String phone_work = "";
        String phone_work2 = "";
        String phone_home_fax = "";
        String phone_home = "";
        String phone_home2 = "";
        String phone_pager = "";
        String phone_main = "";
        String phone_mobile = "";

        // Empty values are skipped before any slot is considered, so a blank phone never takes a
        // column.
        if (model.mNormalizedFields.get(1).size() > 0)
        {
            boolean workPhoneValue = false;
            boolean homePhoneValue = false;

            for (final CardFieldModel fieldItem : model.mNormalizedFields.get(1))
            {
                if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                {
                    switch (fieldItem.mSubtype)
                    {
                        // Work and home phones get two columns each. Example: work phones A, B and
                        // C put A in phone_work and B in phone_work2, and add "Phone (Work) : C"
                        // to the notes.
                        case 601:
                            if (workPhoneValue == false)
                            {
                                phone_work = fieldItem.mValue;
                                workPhoneValue = true;
                            }
                            else
                            {
                                if (phone_work2.length() == 0)
                                {
                                    phone_work2 = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone (Work) : " + fieldItem.mValue + "\n";
                                }
                            }
                            break;

                        case 602:
                            if (homePhoneValue == false)
                            {
                                phone_home = fieldItem.mValue;
                                homePhoneValue = true;
                            }
                            else
                            {
                                if (phone_home2.length() == 0)
                                {
                                    phone_home2 = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone (Home) : " + fieldItem.mValue + "\n";
                                }
                            }
                            break;

                        case 607:
                            if (phone_work_fax.length() == 0)
                            {
                                phone_work_fax = fieldItem.mValue;
                            }
                            else
                            {
                                note_other += "Phone (Work Fax) : " + fieldItem.mValue + "\n";
                            }
                            break;

                        case 608:
                            if (phone_home_fax.length() == 0)
                            {
                                phone_home_fax = fieldItem.mValue;
                            }
                            else
                            {
                                note_other += "Phone (Home Fax) : " + fieldItem.mValue + "\n";
                            }
                            break;

                        case 604:
                            if (phone_main.length() == 0)
                            {
                                phone_main = fieldItem.mValue;
                            }
                            else
                            {
                                note_other += "Phone (Main) : " + fieldItem.mValue + "\n";
                            }
                            break;

                        case 603:
                            if (phone_mobile.length() == 0)
                            {
                                phone_mobile = fieldItem.mValue;
                            }
                            else
                            {
                                note_other += "Phone (Mobile) : " + fieldItem.mValue + "\n";
                            }
                            break;

                        // Subtypes 605, 609 and 611 have no Outlook column, so every such value
                        // goes to the notes.
                        case 605:
                            note_other += "Phone (iPhone) : " + fieldItem.mValue + "\n";
                            break;

                        case 606:
                            if (phone_pager.length() == 0)
                            {
                                phone_pager = fieldItem.mValue;
                            }
                            else
                            {
                                note_other += "Phone (Pager) : " + fieldItem.mValue + "\n";
                            }
                            break;

                        case 609:
                            note_other += "Phone (Other) : " + fieldItem.mValue + "\n";
                            break;

                        case 611:
                            note_other += "Phone (Google Voice) : " + fieldItem.mValue + "\n";
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        appendValueByLocal(out, TYPE.STRING, phone_work_fax);
        appendValueByLocal(out, TYPE.STRING, phone_work);
        appendValueByLocal(out, TYPE.STRING, phone_work2);
        appendValueByLocal(out, TYPE.STRING, phone_home_fax);
        appendValueByLocal(out, TYPE.STRING, phone_home);
        appendValueByLocal(out, TYPE.STRING, phone_home2);
        appendValueByLocal(out, TYPE.STRING, phone_pager);
        appendValueByLocal(out, TYPE.STRING, phone_main);
        appendValueByLocal(out, TYPE.STRING, phone_mobile);

        String email_address = "";
        String email_address2 = "";
        String email_address3 = "";

        // The three e-mail columns are filled in order of appearance whatever the subtype; the
        // subtype only chooses the note label for overflow.
        if (model.mNormalizedFields.get(2).size() > 0)
        {
            for (final CardFieldModel fieldItem : model.mNormalizedFields.get(2))
            {
                // Example: items 702 "a", 701 "b", 703 "c" and 701 "d" fill the three columns with
                // a, b and c, and d becomes "Email (Work) : d".
                switch (fieldItem.mSubtype)
                {
                    case 701:
                        if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                        {
                            if (email_address.length() == 0)
                            {
                                email_address = fieldItem.mValue;
                            }
                            else
                            {
                                if (email_address2.length() == 0)
                                {
                                    email_address2 = fieldItem.mValue;
                                }
                                else
                                {
                                    if (email_address3.length() == 0)
                                    {
                                        email_address3 = fieldItem.mValue;
                                    }
                                    else
                                    {
                                        note_other += "Email (Work) : " + fieldItem.mValue + "\n";
                                    }
                                }
                            }
                        }
                        break;

                    case 702:
                        if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                        {
                            if (email_address.length() == 0)
                            {
                                email_address = fieldItem.mValue;
                            }
                            else
                            {
                                if (email_address2.length() == 0)
                                {
                                    email_address2 = fieldItem.mValue;
                                }
                                else
                                {
                                    if (email_address3.length() == 0)
                                    {
                                        email_address3 = fieldItem.mValue;
                                    }
                                    else
                                    {
                                        note_other += "Email (Home) : " + fieldItem.mValue + "\n";
                                    }
                                }
                            }
                        }
                        break;

                    case 703:
                        if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                        {
                            if (email_address.length() == 0)
                            {
                                email_address = fieldItem.mValue;
                            }
                            else
                            {
                                if (email_address2.length() == 0)
                                {
                                    email_address2 = fieldItem.mValue;
                                }
                                else
                                {
                                    if (email_address3.length() == 0)
                                    {
                                        email_address3 = fieldItem.mValue;
                                    }
                                    else
                                    {
                                        note_other += "Email (Other) : " + fieldItem.mValue + "\n";
                                    }
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        appendValueByLocal(out, TYPE.STRING, email_address);
        appendValueByLocal(out, TYPE.STRING, email_address2);
        appendValueByLocal(out, TYPE.STRING, email_address3);

        String web = "";

        // Only the first 801 value gets the single web column; later 801 values and subtypes 802,
        // 803, 804, 809 and 810 are written to the notes.
        if (model.mNormalizedFields.get(5).size() > 0)
        {
            for (final CardFieldModel fieldItem : model.mNormalizedFields.get(5))
            {
                if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                {
                    switch (fieldItem.mSubtype)
                    {
                        case 801:
                            if (web.length() == 0)
                            {
                                web = fieldItem.mValue;
                            }
                            else
                            {
                                note_other += "URL (Homepage) : " + fieldItem.mValue + "\n";
                            }
                            break;

                        case 802:
                            note_other += "URL (Work) : " + fieldItem.mValue + "\n";
                            break;

                        case 803:
                            note_other += "URL (Home) : " + fieldItem.mValue + "\n";
                            break;

                        case 804:
                            note_other += "URL (Other) : " + fieldItem.mValue + "\n";
                            break;

                        case 810:
                            note_other += "URL (Profile) : " + fieldItem.mValue + "\n";
                            break;

                        case 809:
                            note_other += "URL (Blog) : " + fieldItem.mValue + "\n";
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        appendValueByLocal(out, TYPE.STRING, web);

        String event_birthday_value = "";
        if (model.mNormalizedFields.get(7).size() > 0)
        {
            // US: MM/dd/yyyy
            for (final CardFieldModel fieldItem : model.mNormalizedFields.get(7))
            {
                // The last non-empty item wins, cut at the first space. Unlike the Gmail writer,
                // no T or slash replacement is done before the value reaches appendValueByLocal.
                if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                {
                    event_birthday_value = fieldItem.mValue;
                    final String[] pieces = fieldItem.mValue.split(" ");
                    if (pieces!=null && pieces.length>0)
                    {
                        event_birthday_value = pieces[0];
                        event_birthday_value = event_birthday_value.trim();
                    }
                }
            }
        }

        String event_anniversary_value = "";
        if (model.mNormalizedFields.get(8).size() > 0)
        {
            // US: MM/dd/yyyy
            for (final CardFieldModel fieldItem : model.mNormalizedFields.get(8))
            {
                String value = "";
                if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                {
                    value = fieldItem.mValue;
                    final String[] pieces = fieldItem.mValue.split(" ");
                    if (pieces!=null && pieces.length>0)
                    {
                        value = pieces[0];
                        value = value.trim();
                    }
                }

                // The first non-empty 1002 value fills the anniversary column. Further 1002
                // values, and every 1003 value, go to the notes.
                switch (fieldItem.mSubtype)
                {
                    case 1003:
                        if (value!=null && value.length()>0)
                        {
                            // The note uses the full mValue, time part included, whereas the
                            // column uses the trimmed first piece.
                            note_other += "Date (Other) : " + fieldItem.mValue + "\n";
                        }
                        break;

                    case 1002:
                        if (value!=null && value.length()>0)
                        {
                            if (event_anniversary_value.length()==0)
                            {
                                event_anniversary_value = value;
                            }
                            else
                            {
                                note_other += "Date (Anniversary) : " + fieldItem.mValue + "\n";
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        appendValueByLocal(out, TYPE.DATE, event_birthday_value);
        appendValueByLocal(out, TYPE.DATE, event_anniversary_value);

        // Outlook has no nickname column, so the first nickname item is added to the notes.
        if (model.mNormalizedFields.get(9).size() > 0)
        {
            final Iterator<CardFieldModel> nicknameItemIterator = model.mNormalizedFields.get(9).iterator();
            if (nicknameItemIterator.hasNext())
            {
                CardFieldModel item = nicknameItemIterator.next();
                note_other += "Nickname : " + item.mValue + "\n";
            }
        }

        String group = "";
        // Categories are joined with ";" from each group's mNameExt. Example: groups "Clients" and
        // "Golf" give "Clients;Golf".
        if (model.mGroups.size() > 0)
        {
            for (final GroupModel groupItem : model.mGroups)
            {
                // Groups with IDs 1, 2, 3 and 100 are not exported as categories
                if (groupItem.mID!=1 && groupItem.mID!=100 && groupItem.mID!=2 && groupItem.mID!=3)
                {
                    if (group.length()>0)
                    {
                        group += ";";
                    }
                    group += groupItem.mNameExt;
                }
            }
        }
        appendValueByLocal(out, TYPE.STRING, group);

        String note = "";
        if (model.mNormalizedFields.get(11).size() > 0)
        {
            final Iterator<CardFieldModel> itemIterator = model.mNormalizedFields.get(11).iterator();
            if (itemIterator.hasNext())
            {
                final CardFieldModel item = itemIterator.next();
                note = item.mValue;
            }
        }
        // The card's own note comes after all overflow lines. Only its first item is used.
        note_other += note;

        // The note is the last cell, so isLast omits the comma and the CRLF separator ends the
        // row.
        appendValueByLocal(out, TYPE.STRING, note_other, true);
        appendValueBySeparator(out, "\r\n");

        return true;
    }

    /**
     * Writes one card as an iWorks-layout row; it also serves the UTF8 and EXCEL2003 formats. Each
     * column keeps the first value of its subtype, with two slots for work and home phones. Every
     * further value, plus subtypes without a column, is added to a note string that is written in
     * the final cell. Returns false only when a direct append throws.
     */
    private static boolean exportCSVForIWorks(final Context context, final Writer out, final CardModel model,
                                              final int order)
    {
        try
        {
            if (order == 1)
            {
                // The header has 65 quoted titles, and the appends below write 65 cells in the
                // same order, so the header and the append order must be changed together.
                out.append("\"Group\",\"First\",\"Last\",\"First Phonetic\",\"Last Phonetic\",\"Middle\",\"Prefix\",\"Suffix\",\"Company\",\"Company Phonetic\",\"Job Title\",\"Department\",\"Phone (Mobile)\",\"Phone (iPhone)\",\"Phone (Home) 0\",\"Phone (Home) 1\",\"Phone (Work) 0\",\"Phone (Work) 1\",\"Phone (Main)\",\"Phone (Home Fax)\",\"Phone (Work Fax)\",\"Phone (Pager)\",\"Phone (Other)\",\"Phone (Google Voice)\",\"Email (Home)\",\"Email (Work)\",\"Email (Other)\",\"URL (Homepage)\",\"URL (Home)\",\"URL (Work)\",\"URL (Other)\",\"URL (Blog)\",\"URL (Profile)\",\"InstantMessage (MSN)\",\"InstantMessage (Skype)\",\"InstantMessage (QQ)\",\"InstantMessage (Yahoo)\",\"InstantMessage (ICQ)\",\"InstantMessage (Google Talk)\",\"InstantMessage (Jabber)\",\"InstantMessage (AIM)\",\"Date (Anniversary)\",\"Date (Birthday)\",\"Date (Other)\",\"Address (Home)\",\"Address - Street (Home)\",\"Address - City (Home)\",\"Address - State (Home)\",\"Address - ZIP (Home)\",\"Address - Country (Home)\",\"Address (Work)\",\"Address - Street (Work)\",\"Address - City (Work)\",\"Address - State (Work)\",\"Address - ZIP (Work)\",\"Address - Country (Work)\",\"Address (Other)\",\"Address - Street (Other)\",\"Address - City (Other)\",\"Address - State (Other)\",\"Address - ZIP (Other)\",\"Address - Country (Other)\",\"UnifiedBusinessNo\",\"NickName\",\"Note\"");
                out.append("\n");
            }

            String note_other = "";

            String group = "";
            // Group names are joined with "," into one cell. appendValue wraps the result in
            // quotes, so "Friends,Work" stays one field instead of splitting into two columns.
            if (model.mGroups.size() > 0)
            {
                for (final GroupModel groupItem : model.mGroups)
                {
                    if (groupItem.mName!=null && groupItem.mName.length()>0)
                    {
                        if (group.length()>0)
                        {
                            group += ",";
                        }
                        group += groupItem.mName;
                    }
                }
            }
            appendValue(out, TYPE.STRING, group);


            String name_first = "";
            String name_middle = "";
            String name_last = "";
            String name_firstHiragana = "";
            String name_lastHiragana = "";
            String name_prefix = "";
            String name_suffix = "";
            // Only the first name item is exported; phonetic elements 5 and 7 fill the two
            // phonetic columns.
            if (model.mNormalizedFields.get(0).size() > 0)
            {
                final Iterator<CardFieldModel> nameItemIterator = model.mNormalizedFields.get(0).iterator();
                if (nameItemIterator.hasNext())
                {
                    final CardFieldModel item = nameItemIterator.next();

                    name_first = item.mData[1];
                    name_firstHiragana = item.mData[5];
                    name_last = item.mData[3];
                    name_lastHiragana = item.mData[7];
                    name_middle = item.mData[2];
                    name_prefix = item.mData[0];
                    name_suffix = item.mData[4];
                }
            }
            appendValue(out, TYPE.STRING, name_first);
            appendValue(out, TYPE.STRING, name_last);
            appendValue(out, TYPE.STRING, name_firstHiragana);
            appendValue(out, TYPE.STRING, name_lastHiragana);
            appendValue(out, TYPE.STRING, name_middle);
            appendValue(out, TYPE.STRING, name_prefix);
            appendValue(out, TYPE.STRING, name_suffix);

            String organization_company = "";
            String organization_companyHiragana = "";
            String organization_department = "";
            String organization_title = "";
            if (model.mNormalizedFields.get(3).size() > 0)
            {
                final Iterator<CardFieldModel> orgItemIterator = model.mNormalizedFields.get(3).iterator();
                if (orgItemIterator.hasNext())
                {
                    final CardFieldModel item = orgItemIterator.next();

                    organization_company = item.mData[1];
                    organization_companyHiragana = item.mData[2];
                    organization_title = item.mData[6];
                    organization_department = item.mData[4];
                }
            }
            appendValue(out, TYPE.STRING, organization_company);
            appendValue(out, TYPE.STRING, organization_companyHiragana);
            appendValue(out, TYPE.STRING, organization_title);
            appendValue(out, TYPE.STRING, organization_department);

            String phone_mobile = "";
            String phone_iPhone = "";
            String phone_home1 = "";
            String phone_home2 = "";
            String phone_work1 = "";
            String phone_work2 = "";
            String phone_main = "";
            String phone_home_fax = "";
            String phone_work_fax = "";
            String phone_google_voice = "";
            String phone_pager = "";
            String phone_other = "";
            // Blank values are skipped. Subtypes 601 and 602 get two columns each, every other
            // listed subtype gets one, and overflow becomes "Phone(...) : value" note lines.
            if (model.mNormalizedFields.get(1).size() > 0)
            {
                final Iterator<CardFieldModel> contactItemIterator = model.mNormalizedFields.get(1).iterator();
                while (contactItemIterator.hasNext())
                {
                    final CardFieldModel fieldItem = contactItemIterator.next();
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            // Example: work phones A, B and C put A in "Phone (Work) 0" and B in
                            // "Phone (Work) 1", and add "Phone(Work) : C" to the notes.
                            case 601:
                                if (phone_work1.length() == 0)
                                {
                                    phone_work1 = fieldItem.mValue;
                                }
                                else
                                {
                                    if (phone_work2.length() == 0)
                                    {
                                        phone_work2 = fieldItem.mValue;
                                    }
                                    else
                                    {
                                        note_other += "Phone(Work) : " + fieldItem.mValue + "\n";
                                    }
                                }
                                break;

                            case 602:
                                if (phone_home1.length() == 0)
                                {
                                    phone_home1 = fieldItem.mValue;
                                }
                                else
                                {
                                    if (phone_home2.length() == 0)
                                    {
                                        phone_home2 = fieldItem.mValue;
                                    }
                                    else
                                    {
                                        note_other += "Phone(Home) : " + fieldItem.mValue + "\n";
                                    }
                                }
                                break;

                            case 603:
                                if (phone_mobile.length() == 0)
                                {
                                    phone_mobile = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(Mobile) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 605:
                                if (phone_iPhone.length() == 0)
                                {
                                    phone_iPhone = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(iPhone) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 604:
                                if (phone_main.length() == 0)
                                {
                                    phone_main = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(Main) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 606:
                                if (phone_pager.length() == 0)
                                {
                                    phone_pager = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(Pager) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 608:
                                if (phone_home_fax.length() == 0)
                                {
                                    phone_home_fax = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(HomeFax) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 607:
                                if (phone_work_fax.length() == 0)
                                {
                                    phone_work_fax = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(WorkFax) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 609:
                                if (phone_other.length() == 0)
                                {
                                    phone_other = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(Other) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 611:
                                if (phone_google_voice.length() == 0)
                                {
                                    phone_google_voice = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Phone(Google Voice) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            // Written in header order: mobile, iPhone, home 0 and 1, work 0 and 1, main, home fax,
            // work fax, pager, other, Google Voice. This differs from the order of the cases in
            // the switch.
            appendValue(out, TYPE.STRING, phone_mobile);
            appendValue(out, TYPE.STRING, phone_iPhone);
            appendValue(out, TYPE.STRING, phone_home1);
            appendValue(out, TYPE.STRING, phone_home2);
            appendValue(out, TYPE.STRING, phone_work1);
            appendValue(out, TYPE.STRING, phone_work2);
            appendValue(out, TYPE.STRING, phone_main);
            appendValue(out, TYPE.STRING, phone_home_fax);
            appendValue(out, TYPE.STRING, phone_work_fax);
            appendValue(out, TYPE.STRING, phone_pager);
            appendValue(out, TYPE.STRING, phone_other);
            appendValue(out, TYPE.STRING, phone_google_voice);

            String email_home = "";
            String email_work = "";
            String email_other = "";
            // 702, 701 and 703 fill home, work and other; a second value of the same subtype goes
            // to the notes.
            if (model.mNormalizedFields.get(2).size() > 0)
            {
                final Iterator<CardFieldModel> contactItemIterator = model.mNormalizedFields.get(2).iterator();
                while (contactItemIterator.hasNext())
                {
                    final CardFieldModel fieldItem = contactItemIterator.next();
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            case 702:
                                if (email_home.length() == 0)
                                {
                                    email_home = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Email(Home) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 701:
                                if (email_work.length() == 0)
                                {
                                    email_work = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Email(Work) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 703:
                                if (email_other.length() == 0)
                                {
                                    email_other = fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "Email(Other) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            appendValue(out, TYPE.STRING, email_home);
            appendValue(out, TYPE.STRING, email_work);
            appendValue(out, TYPE.STRING, email_other);


            String website_home = "";
            String website_work = "";
            String website_blog = "";
            String website_profile = "";
            String website_homepage = "";
            String website_other = "";
            // The first value of each subtype fills its column. The += on an empty string is the
            // same as assignment, because the branch only runs while the target is empty.
            if (model.mNormalizedFields.get(5).size() > 0)
            {
                final Iterator<CardFieldModel> contactItemIterator = model.mNormalizedFields.get(5).iterator();
                while (contactItemIterator.hasNext())
                {
                    final CardFieldModel fieldItem = contactItemIterator.next();
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            case 801:
                                if (website_homepage.length() == 0)
                                {
                                    website_homepage += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "URL(Homepage) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 802:
                                if (website_work.length() == 0)
                                {
                                    website_work += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "URL(Work) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 803:
                                if (website_home.length() == 0)
                                {
                                    website_home += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "URL(Home) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 804:
                                if (website_other.length() == 0)
                                {
                                    website_other += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "URL(Other) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            // Subtypes 805 to 808 have no column in this layout, so each such
                            // value becomes a note line.
                            case 805:
                                note_other += "URL(Facebook) : " + fieldItem.mValue + "\n";
                                break;
                            case 806:
                                note_other += "URL(Twitter) : " + fieldItem.mValue + "\n";
                                break;
                            case 807:
                                note_other += "URL(Plurk) : " + fieldItem.mValue + "\n";
                                break;
                            case 808:
                                note_other += "URL(Linkedin) : " + fieldItem.mValue + "\n";
                                break;

                            case 809:
                                if (website_blog.length() == 0)
                                {
                                    website_blog += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "URL(Blog) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 810:
                                if (website_profile.length() == 0)
                                {
                                    website_profile += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "URL(Profile) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            appendValue(out, TYPE.STRING, website_homepage);
            appendValue(out, TYPE.STRING, website_home);
            appendValue(out, TYPE.STRING, website_work);
            appendValue(out, TYPE.STRING, website_other);
            appendValue(out, TYPE.STRING, website_blog);
            appendValue(out, TYPE.STRING, website_profile);

            String im_msn = "";
            String im_skype = "";
            String im_qq = "";
            String im_yahoo = "";
            String im_icq = "";
            String im_google_talk = "";
            String im_jabber = "";
            String im_aim = "";
            // Each of the eight IM subtypes has one column. A repeat becomes an
            // "InstantMessage(...)" note, and unknown subtypes are dropped.
            if (model.mNormalizedFields.get(6).size() > 0)
            {
                final Iterator<CardFieldModel> contactItemIterator = model.mNormalizedFields.get(6).iterator();
                while (contactItemIterator.hasNext())
                {
                    final CardFieldModel fieldItem = contactItemIterator.next();
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            case 902:
                                if (im_msn.length() == 0)
                                {
                                    im_msn += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(MSN) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 901:
                                if (im_skype.length() == 0)
                                {
                                    im_skype += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(Skype) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 905:
                                if (im_qq.length() == 0)
                                {
                                    im_qq += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(QQ) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 903:
                                if (im_yahoo.length() == 0)
                                {
                                    im_yahoo += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(Yahoo) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 904:
                                if (im_icq.length() == 0)
                                {
                                    im_icq += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(ICQ) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 907:
                                if (im_google_talk.length() == 0)
                                {
                                    im_google_talk += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(Google Talk) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 906:
                                if (im_jabber.length() == 0)
                                {
                                    im_jabber += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(Jabber) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            case 908:
                                if (im_aim.length() == 0)
                                {
                                    im_aim += fieldItem.mValue;
                                }
                                else
                                {
                                    note_other += "InstantMessage(Aim) : " + fieldItem.mValue + "\n";
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            // The IM cells follow the header order MSN, Skype, QQ, Yahoo, ICQ, Google Talk,
            // Jabber, AIM, not subtype number order.
            appendValue(out, TYPE.STRING, im_msn);
            appendValue(out, TYPE.STRING, im_skype);
            appendValue(out, TYPE.STRING, im_qq);
            appendValue(out, TYPE.STRING, im_yahoo);
            appendValue(out, TYPE.STRING, im_icq);
            appendValue(out, TYPE.STRING, im_google_talk);
            appendValue(out, TYPE.STRING, im_jabber);
            appendValue(out, TYPE.STRING, im_aim);


            String event_birthday_value = "";
            // Unlike the Outlook writer, the first non-empty birthday wins here and later ones
            // become "Date(Birthday)" notes.
            if (model.mNormalizedFields.get(7).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(7))
                {

                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        String value = fieldItem.mValue;

                        final String[] pieces = fieldItem.mValue.split(" ");
                        if (pieces!=null && pieces.length>0)
                        {
                            value = pieces[0];
                            value = value.trim();
                        }

                        if (event_birthday_value.length()==0)
                        {
                            event_birthday_value = value;
                        }
                        else
                        {
                            note_other += "Date(Birthday) : " + value + "\n";
                        }
                    }
                }
            }

            String event_anniversary_value = "";
            String event_other_value = "";
            // 1003 fills the other-date column and 1002 the anniversary column, each first value
            // only. Values are cut at the first space, and the note lines use the trimmed value.
            if (model.mNormalizedFields.get(8).size() > 0)
            {
                for (final CardFieldModel fieldItem : model.mNormalizedFields.get(8))
                {
                    String value = "";
                    if (fieldItem.mValue!=null && fieldItem.mValue.length()>0)
                    {
                        value = fieldItem.mValue;
                        final String[] pieces = fieldItem.mValue.split(" ");
                        if (pieces!=null && pieces.length>0)
                        {
                            value = pieces[0];
                            value = value.trim();
                        }
                    }

                    switch (fieldItem.mSubtype)
                    {
                        case 1003:
                            if (value!=null && value.length()>0)
                            {
                                if (event_other_value.length()==0)
                                {
                                    event_other_value = value;
                                }
                                else
                                {
                                    note_other += "Date(Other) : " + value + "\n";
                                }
                            }
                            break;

                        case 1002:
                            if (value!=null && value.length()>0)
                            {
                                if (event_anniversary_value.length()==0)
                                {
                                    event_anniversary_value = value;
                                }
                                else
                                {
                                    note_other += "Date(Anniversary) : " + value + "\n";
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            // The anniversary is written before the birthday, to match the header's "Date
            // (Anniversary)", "Date (Birthday)" order.
            appendValue(out, TYPE.DATE, event_anniversary_value);
            appendValue(out, TYPE.DATE, event_birthday_value);
            appendValue(out, TYPE.DATE, event_other_value);

            String address_home = "";
            String address_home_street = "";
            String address_home_city = "";
            String address_home_state = "";
            String address_home_zip = "";
            String address_home_country = "";
            String address_work = "";
            String address_work_street = "";
            String address_work_city = "";
            String address_work_state = "";
            String address_work_zip = "";
            String address_work_country = "";
            String address_other = "";
            String address_other_street = "";
            String address_other_city = "";
            String address_other_state = "";
            String address_other_zip = "";
            String address_other_country = "";
            // Each address item is formatted as a full one-line address. The first 302, 301 and
            // 303 items with a non-empty result fill home, work and other, and later ones become
            // notes; other subtypes are dropped.
            if (model.mNormalizedFields.get(4).size() > 0)
            {
                final Iterator<CardFieldModel> contactItemIterator = model.mNormalizedFields.get(4).iterator();
                while (contactItemIterator.hasNext())
                {
                    final CardFieldModel fieldItem = contactItemIterator.next();
                    final String street = fieldItem.mData[0];
                    final String city = fieldItem.mData[1];
                    final String state = fieldItem.mData[2];
                    final String zip = fieldItem.mData[3];
                    final String country = fieldItem.mData[4];
                    final String adm4 = fieldItem.mData[5];
                    final String countryCodeStr = fieldItem.mData[7];

                    int countryCode = -1;
                    // Element 7 must be digits when non-empty. Integer.valueOf throws
                    // NumberFormatException otherwise, and the IOException catch below does not
                    // handle it.
                    if (countryCodeStr.length()>0)
                    {
                        countryCode = Integer.valueOf(countryCodeStr);
                    }

                    String fullAddress = AddressUtil.getFullAddress(street, city, state, zip, country, adm4, countryCode, -1, AddressUtil.getSystemLanguage(), true);
                    // An item whose formatted address is empty or null is skipped entirely, so it
                    // neither takes a column nor adds a note.
                    if (fullAddress!=null && fullAddress.length()>0)
                    {
                        switch (fieldItem.mSubtype)
                        {
                            case 302:
                                if (address_home.length() == 0)
                                {
                                    address_home = fullAddress;
                                    address_home_street = street;
                                    address_home_city = city;
                                    address_home_state = state;
                                    address_home_zip = zip;
                                    address_home_country = country;
                                }
                                else
                                {
                                    note_other += "Address(Home) : " + fullAddress + "\n";
                                }
                                break;

                            case 301:
                                if (address_work.length() == 0)
                                {
                                    address_work = fullAddress;
                                    address_work_street = street;
                                    address_work_city = city;
                                    address_work_state = state;
                                    address_work_zip = zip;
                                    address_work_country = country;
                                }
                                else
                                {
                                    note_other += "Address(Work) : " + fullAddress + "\n";
                                }
                                break;

                            case 303:
                                if (address_other.length() == 0)
                                {
                                    address_other = fullAddress;
                                    address_other_street = street;
                                    address_other_city = city;
                                    address_other_state = state;
                                    address_other_zip = zip;
                                    address_other_country = country;
                                }
                                else
                                {
                                    note_other += "Address(Other) : " + fullAddress + "\n";
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            // For each of home, work and other, the combined address comes first and then its five
            // parts, in header order.
            appendValue(out, TYPE.STRING, address_home);
            appendValue(out, TYPE.STRING, address_home_street);
            appendValue(out, TYPE.STRING, address_home_city);
            appendValue(out, TYPE.STRING, address_home_state);
            appendValue(out, TYPE.STRING, address_home_zip);
            appendValue(out, TYPE.STRING, address_home_country);
            appendValue(out, TYPE.STRING, address_work);
            appendValue(out, TYPE.STRING, address_work_street);
            appendValue(out, TYPE.STRING, address_work_city);
            appendValue(out, TYPE.STRING, address_work_state);
            appendValue(out, TYPE.STRING, address_work_zip);
            appendValue(out, TYPE.STRING, address_work_country);
            appendValue(out, TYPE.STRING, address_other);
            appendValue(out, TYPE.STRING, address_other_street);
            appendValue(out, TYPE.STRING, address_other_city);
            appendValue(out, TYPE.STRING, address_other_state);
            appendValue(out, TYPE.STRING, address_other_zip);
            appendValue(out, TYPE.STRING, address_other_country);

            // UnifiedBusinessNo column is left empty
            appendValue(out, TYPE.STRING, "");

            // Only the first nickname item is exported.
            String nickname = "";
            if (model.mNormalizedFields.get(9).size() > 0)
            {
                final Iterator<CardFieldModel> orgItemIterator = model.mNormalizedFields.get(9).iterator();
                if (orgItemIterator.hasNext())
                {
                    final CardFieldModel item = orgItemIterator.next();
                    nickname = item.mValue;
                }
            }
            appendValue(out, TYPE.STRING, nickname);


            String note = "";
            if (model.mNormalizedFields.get(11).size() > 0)
            {
                final Iterator<CardFieldModel> itemIterator = model.mNormalizedFields.get(11).iterator();
                if (itemIterator.hasNext())
                {
                    final CardFieldModel item = itemIterator.next();
                    note = item.mValue;
                }
            }
            // The card's note follows every overflow line collected above.
            note_other += note;

            appendValue(out, TYPE.STRING, note_other);

            out.append("\n");

            // Reached after all appends; appendValue failures are logged inside it and do not
            // change this result.
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the row in the iWorks layout; the header line comes only before the first row.
     */
    private static boolean exportCSVForExcel(final Context context, final Writer out, final CardModel model, final int order)
    {
        return exportCSVForIWorks(context, out, model, order);
    }


    /**
     * Selects how appendValue and appendValueByLocal render a cell: STRING is quoted with doubled
     * quotes, and DATE is reparsed and reformatted.
     */
    private static final class TYPE
    {
        public static final int STRING = 0;
        public static final int DATE = 1;
    }

    /**
     * Values accepted as the format argument of exportCSV. IWORKS, UTF8 and EXCEL2003 share one
     * row layout; GMAIL and OUTLOOK have their own, and the charset also differs by format.
     */
    public static final class FORMAT
    {
        public static final int GMAIL = 0;
        public static final int IWORKS = 1;
        public static final int EXCEL2003 = 2;
        public static final int UTF8 = 3;
        public static final int OUTLOOK = 4;
    }

    /**
     * Writes a cell followed by a comma; use the four-argument form with isLast true for the final
     * cell of a row.
     */
    private static String appendValue(final Writer out, final int type, String str)
    {
        return appendValue(out, type, str, false);
    }
    /**
     * Renders one cell and appends it, followed by a comma unless isLast is set. A null or empty
     * string writes no text but still writes the comma, so the column positions stay aligned.
     * Returns the quote-doubled text without the surrounding quotes; for dates and empty input it
     * returns str as given.
     */
    private static String appendValue(final Writer out, final int type, String str, final boolean isLast)
    {
        String resultStr = str;
        // Values that are not converted are written as given
        String fancyStr = str;
        if (type == TYPE.STRING)
        {
            fancyStr = "";
            if(str != null && str.length() > 0)
            {
                // Doubling embedded quotes keeps a quoted CSV field intact. Example: He said "hi"
                // becomes "He said ""hi""" in the file.
                resultStr = str.replace("\"", "\"\"");
                fancyStr = "\"" + resultStr + "\"";
            }

            if (fancyStr.contains(",") && !fancyStr.startsWith("\""))
            {
                fancyStr = "\"" + fancyStr + "\"";
            }
        }
        else if (type == TYPE.DATE)
        {
            // A DATE value is parsed with the ISO-style pattern shown and reformatted in UTC. When
            // parsing throws ParseException, fancyStr keeps str and the raw value is written
            // without quotes. A DATE str must not be null, because the length check below reads
            // fancyStr.
            if (StringUtil.isValid(str))
            {
                try
                {
                    String dateString = DateTimeUtil
                            .convertUnixTimeToString(DateTimeUtil.convertStringToUnixTime(str, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                                    "'yyyy'-'MM'-'dd'", TimeZone.getTimeZone("UTC"));
                    if (dateString!=null && dateString.length()>0)
                    {
                        dateString = "\"" + dateString + "\"";
                        fancyStr = dateString;
                    }
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        }

        try
        {
            // An empty cell writes nothing, so two adjacent commas mark the empty column.
            if (fancyStr.length()>0)
            {
                out.append(fancyStr);
            }

            if (!isLast)
            {
                out.append(",");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return resultStr;
    }

    /**
     * Writes a separator unless it is empty or the locale round-trip throws. Callers use it for
     * header commas and the CRLF row ending.
     */
    private static void appendValueBySeparator(final Writer out, final String separator)
    {
        try
        {
            // UTF8ToASCIIString returns null only when an exception is raised, so for these
            // separators the check rarely changes the output.
            if (separator.length()>0 && UTF8ToASCIIString(separator)!=null)
            {
                out.append(separator);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Quotes a header title with doubled inner quotes and writes it without a trailing separator;
     * the caller adds the comma or CRLF. A null or empty title writes nothing and is returned
     * unchanged.
     */
    private static String appendValueByTitle(final Writer out, final String title)
    {
        String resultTitle = title;
        String fancyTitle = "";
        if (title != null && title.length() > 0)
        {
            resultTitle = title.replace("\"", "\"\"");
            fancyTitle = "\"" + resultTitle + "\"";
        }
        try
        {
            if (fancyTitle.length() > 0 && UTF8ToASCIIString(fancyTitle) != null)
            {
                out.append(fancyTitle);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return resultTitle;
    }

    /**
     * Comma-terminated form of appendValueByLocal for every cell except the last one of a row.
     */
    private static String appendValueByLocal(final Writer out, final int type, String str)
    {
        return appendValueByLocal(out, type, str, false);
    }
    /**
     * Outlook counterpart of appendValue. It differs in three ways: commas get no extra wrapping,
     * the date output pattern is the one passed below, and a non-empty cell is written only if
     * UTF8ToASCIIString returns non-null. The comma is still appended when the value is dropped,
     * so the columns stay aligned.
     */
    private static String appendValueByLocal(final Writer out, final int type, String str, final boolean isLast)
    {
        String resultStr = str;
        // Values that are not converted are written as given
        String fancyStr = str;
        if (type == TYPE.STRING)
        {
            fancyStr = "";
            if(str != null && str.length() > 0)
            {
                resultStr = str.replace("\"", "\"\"");
                fancyStr = "\"" + resultStr + "\"";
            }
        }
        else if (type == TYPE.DATE)
        {
            if (StringUtil.isValid(str))
            {
                try
                {
                    String dateString = DateTimeUtil
                            .convertUnixTimeToString(DateTimeUtil.convertStringToUnixTime(str, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                                    "'MM'/'dd'/'yyyy'", TimeZone.getTimeZone("UTC"));
                    if (dateString!=null && dateString.length()>0)
                    {
                        dateString = "\"" + dateString + "\"";
                        fancyStr = dateString;
                    }
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        }

        try
        {
            if (fancyStr.length()>0)
            {
                // String.getBytes replaces characters the charset cannot encode rather than
                // throwing, so this check drops a value only when the round-trip raises an
                // exception.
                if(UTF8ToASCIIString(fancyStr)!=null)
                {
                    out.append(fancyStr);
                }
            }

            if (!isLast)
            {
                out.append(",");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return resultStr;
    }

    /**
     * Encodes str in the charset that getCharSet would choose and decodes it back, returning null
     * on any exception. The country-to-charset mapping here must stay identical to getCharSet, so
     * that the check matches the charset of the Outlook writer.
     */
    private static String UTF8ToASCIIString(String str)
    {
        try
        {
            String charset = "US-ASCII";
            final String country = Locale.getDefault().getCountry();

            if (country.compareToIgnoreCase("TW")==0 || country.compareToIgnoreCase("HK")==0)
            {
                charset = "BIG5";
            }
            else if (country.compareToIgnoreCase("CN")==0)
            {
                charset = "GBK";
            }
            else if (country.compareToIgnoreCase("JP")==0)
            {
                charset = "SHIFT-JIS";
            }
            else if (country.compareToIgnoreCase("KR")==0)
            {
                charset = "EUC-KR";
            }

            // Characters the charset cannot represent come back as its replacement character, so
            // the result can differ from the input; callers only test it for null.
            return new String(str.getBytes(charset), charset);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks the file charset for Outlook exports from the default locale's country: TW or HK give
     * BIG5, CN gives GBK, JP gives SHIFT-JIS, KR gives EUC-KR, and any other country, including an
     * empty one, gives US-ASCII.
     */
    private static String getCharSet()
    {
        String charset = "US-ASCII";
        final String country = Locale.getDefault().getCountry();

        if (country.compareToIgnoreCase("TW")==0 || country.compareToIgnoreCase("HK")==0)
        {
            charset = "BIG5";
        }
        else if (country.compareToIgnoreCase("CN")==0)
        {
            charset = "GBK";
        }
        else if (country.compareToIgnoreCase("JP")==0)
        {
            charset = "SHIFT-JIS";
        }
        else if (country.compareToIgnoreCase("KR")==0)
        {
            charset = "EUC-KR";
        }

        return charset;
    }

    /**
     * Encodes str into bytes with the same country-based charset choice as getCharSet, returning
     * null when encoding throws.
     */
    private static byte[] UTF8ToASCII(String str)
    {
        try
        {
            String charset = "US-ASCII";
            final String country = Locale.getDefault().getCountry();

            if (country.compareToIgnoreCase("TW")==0 || country.compareToIgnoreCase("HK")==0)
            {
                charset = "BIG5";
            }
            else if (country.compareToIgnoreCase("CN")==0)
            {
                charset = "GBK";
            }
            else if (country.compareToIgnoreCase("JP")==0)
            {
                charset = "SHIFT-JIS";
            }
            else if (country.compareToIgnoreCase("KR")==0)
            {
                charset = "EUC-KR";
            }

            byte[] bResult = str.getBytes(charset);

            return bResult;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
