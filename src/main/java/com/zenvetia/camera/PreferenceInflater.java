package com.zenvetia.camera;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a camera preference tree from an XML resource whose elements are PreferenceGroup,
 * ListPreference and IconListPreference (short names, or full names in this package).
 */
public class PreferenceInflater {
    private final Context mContext;

    public PreferenceInflater(Context context) {
        mContext = context;
    }

    /**
     * @return the root element of the resource
     * @throws IllegalArgumentException if the resource cannot be parsed or has an unknown element
     */
    public CameraPreference inflate(int resId) {
        XmlResourceParser parser = mContext.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            ArrayList<CameraPreference> stack = new ArrayList<CameraPreference>();
            CameraPreference root = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    CameraPreference pref = create(parser.getName(), attrs);
                    if (stack.isEmpty()) {
                        root = pref;
                    } else {
                        CameraPreference parent = stack.get(stack.size() - 1);
                        if (!(parent instanceof PreferenceGroup)) {
                            throw new IllegalArgumentException(parser.getPositionDescription()
                                    + ": only a PreferenceGroup can hold other preferences");
                        }
                        ((PreferenceGroup) parent).addChild(pref);
                    }
                    stack.add(pref);
                } else if (type == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            return root;
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("bad preference resource " + resId, e);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad preference resource " + resId, e);
        } finally {
            parser.close();
        }
    }

    private CameraPreference create(String tag, AttributeSet attrs) {
        String name = tag.substring(tag.lastIndexOf('.') + 1);
        if (name.equals("PreferenceGroup")) {
            return new PreferenceGroup(mContext, attrs);
        } else if (name.equals("IconListPreference")) {
            return new IconListPreference(mContext, attrs);
        } else if (name.equals("ListPreference")) {
            return new ListPreference(mContext, attrs);
        }
        throw new IllegalArgumentException("unknown camera preference element " + tag);
    }
}
