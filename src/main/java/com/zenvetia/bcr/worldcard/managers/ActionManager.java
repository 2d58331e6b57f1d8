/*
 * Turns phone numbers, email and SMS addresses, postal addresses and web links into Android
 * intents and either starts them or returns them for the caller to start. The list variants join
 * items with commas for phone and email, or semicolons for SMS, and then turn '#' or line breaks
 * into the same separator. Only the single-number phone method catches start failures, falling
 * back from a direct call to the dialer. The email, SMS, address and website actions start through
 * a chooser.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ActionManager {

    /**
     * ACTION_CALL needs the CALL_PHONE permission. If starting it throws, ACTION_DIAL opens the
     * dialer with the number instead, and a second failure is only logged. Example: "123#45"
     * becomes tel:123,45.
     */
    public static void doActionIntentPhone(Context context, String input) {
        // p        - pause, 2 seconds pause
        // w        - wait, wait for confirming
        // #        - replace by ','
        // ,        - ,
        String phone = input.replace('#', ',');

        Intent actionIntent;

        try {
            actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            context.startActivity(actionIntent);
        }
        catch (Exception e) {
            e.printStackTrace();

            Log.i("ZenveTia", "Exception1="+e.getMessage());

            try {
                actionIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                context.startActivity(actionIntent);
            }
            catch (Exception e1) {
                e1.printStackTrace();

                Log.i("ZenveTia", "Exception0="+e1.getMessage());
            }
        }
    }

    /**
     * Joins the numbers with commas, so ["111","22"] gives tel:111,22 and an empty list gives tel:
     * with no number. There is no dialer fallback here.
     */
    public static void doActionIntentPhone(Context context, ArrayList<String> phones) {
        String phone = "";
        Iterator<String> iterator;
        Intent actionIntent;

        iterator = phones.iterator();

        while (iterator.hasNext()) {
            String item;

            item = iterator.next();

            if (StringUtil.isNotEmpty(phone)) {
                phone = phone + ",";
            }

            phone = phone + item;
        }

        phone = phone.replace('#', ',');

        actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        context.startActivity(actionIntent);
    }

    /**
     * Line breaks become commas, so a multi-line field addresses several recipients. The chooser
     * has a null title.
     */
    public static void doActionIntentEmail(Context context, String input) {
        String email = input.replaceAll("\n", ",");
        Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));

        context.startActivity(Intent.createChooser(actionIntent, null));
    }

    /**
     * Builds the same mailto intent as the list version of doActionIntentEmail but returns it
     * unstarted; an empty list yields mailto: with no recipient.
     */
    public static Intent getActionIntentEmail(ArrayList<String> emails) {
        String email = "";
        Iterator<String> iterator;

        iterator = emails.iterator();

        while (iterator.hasNext()) {
            String item;

            item = iterator.next();

            if (StringUtil.isNotEmpty(email)) {
                email = email + ",";
            }

            email = email + item;
        }

        email = email.replaceAll("\n", ",");

        Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));

        return actionIntent;
    }

    public static void doActionIntentEmail(Context context, ArrayList<String> emails) {
        String email = "";
        Iterator<String> iterator;

        iterator = emails.iterator();

        while (iterator.hasNext()) {
            String item;

            item = iterator.next();

            if (StringUtil.isNotEmpty(email)) {
                email = email + ",";
            }

            email = email + item;
        }

        email = email.replaceAll("\n", ",");

        Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));

        context.startActivity(Intent.createChooser(actionIntent, null));
    }

    /**
     * SMS recipients are separated by semicolons, not commas.
     */
    public static void doActionIntentSMS(Context context, String input) {
        String sms = input.replaceAll("\n", ";");
        Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms));

        context.startActivity(Intent.createChooser(actionIntent, null));
    }

    /**
     * Returns the smsto intent unstarted, with items joined by semicolons, so ["1","2"] gives
     * smsto:1;2.
     */
    public static Intent getActionIntentSMS(ArrayList<String> smss) {
        String sms = "";
        Iterator<String> iterator;

        iterator = smss.iterator();

        while (iterator.hasNext()) {
            String item;

            item = iterator.next();

            if (StringUtil.isNotEmpty(sms)) {
                sms = sms + ";";
            }

            sms = sms + item;
        }

        sms = sms.replaceAll("\n", ";");

        Intent actionIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms));

        return actionIntent;
    }

    /**
     * geo:0,0 with a q parameter asks a map app to search for the address text; Uri.encode escapes
     * spaces and commas in that text.
     */
    public static void doActionIntentAddress(Context context, String string) {
        Intent actionIntent = new Intent(Intent.ACTION_VIEW,
                                         Uri.parse("geo:0,0?q=" + Uri.encode(string)));

        context.startActivity(Intent.createChooser(actionIntent, null));
    }

    public static void doActionIntentWebsite(Context context, String website) {
        String link;

        if ((website != null) && website.toLowerCase().startsWith("http://")) {
            link = "http" + website.substring(4);
        }
        else if ((website != null) && website.toLowerCase().startsWith("https://")) {
            link = "https" + website.substring(5);
        }
        else {
            link = "http://" + website;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        context.startActivity(Intent.createChooser(i, null));
    }

    /**
     * True when the number contains p or w in either case, or a comma. A '#' is not counted, and a
     * null string throws.
     */
    public static boolean hasPhoneExtension(String string) {
        return ((string.contains("p"))
                || (string.contains("w"))
                || (string.contains("P"))
                || (string.contains("W"))
                || (string.contains(",")));
    }

}
