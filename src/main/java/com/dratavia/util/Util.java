/*
 * Static helpers that classify a path by URI scheme, check Google Play services, parse an XML
 * string into a DOM and read an element's text, and map a stored language choice to a locale tag.
 */
package com.dratavia.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dratavia.home.isurveillance.Setting;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Util {
	public static boolean isUrlLocalFile(String path) {
		return getPathScheme(path) == null
				|| ContentResolver.SCHEME_FILE.equals(getPathScheme(path));
	}

	public static String getPathScheme(String path) {
		return Uri.parse(path).getScheme();
	}

	public static boolean checkPlayServices(Activity ctx) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(ctx);
		// An installed services package that only needs an update still counts as available.
		return (resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
	}

	public static Document parseXMLWithDom(String xml, String encode)
			throws Exception {

		Document document = null;

		// Null or empty xml skips parsing and returns null; otherwise the trimmed text becomes
		// bytes in the given charset, or UTF-8 when none is given.
		if (null != xml && xml.length() != 0) {
			String s = xml.trim();
			String charset = null != encode && encode.length() != 0 ? encode
					: "utf-8";
			DocumentBuilderFactory dbfac = DocumentBuilderFactory
					.newInstance();
			// Coalescing merges CDATA sections into the adjacent text, so getElementString sees a
			// single text node.
			dbfac.setCoalescing(true);
			// Keep external entities from being resolved where the parser supports it
			try {
				dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			// Reached even when a feature could not be set, since that exception is ignored.
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			document = docBuilder.parse(new ByteArrayInputStream(s
					.getBytes(charset)));
		}

		return document;
	}

	/**
	 * Returns the value of the first child of the first descendant named tag; for <a><b>x</b></a>
	 * and tag "b" that is "x", and null when no such element exists or it has no children.
	 */
	public static String getElementString(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		if (null != nl && nl.getLength() > 0) {
			NodeList subList = nl.item(0).getChildNodes();
			if (null != subList && subList.getLength() > 0) {
				return subList.item(0).getNodeValue();
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the int stored under LANGUAGE_SP_NAME in the file of the same name; 0 or absent joins
	 * the default locale's language and country, such as "en-US", 1 and 2 give fixed Chinese tags,
	 * and any other value gives "en".
	 */
	public static String getLanguageType(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(
				Setting.LANGUAGE_SP_NAME, Context.MODE_PRIVATE);

		int local = settings.getInt(Setting.LANGUAGE_SP_NAME, 0);
		String locale_str;
		switch (local) {
		case 0:
			String ccode = Locale.getDefault().getCountry();
			String lcode = Locale.getDefault().getLanguage();
			locale_str = lcode + "-" + ccode;
			break;
		case 1:
			locale_str = "zh-TW";
			break;
		case 2:
			locale_str = "zh-CN";
			break;
		default:
			locale_str = "en";
			break;
		}

		return locale_str;
	}
}
