/*
 * Parses a VAST XML ad document from an input stream with an Android pull parser and fills a
 * VastAdModel. The path runs from VAST to Ad, then to InLine or Wrapper, then Creatives, Creative,
 * and finally Linear or CompanionAds. Each reader starts on its element's start tag and hands
 * control back after consuming that element. All readers write into the shared vastModel field,
 * which parseVast sets, so the parser instance holds state for one parse at a time. A Wrapper's
 * VASTAdTagURI is fetched over HTTP and parsed recursively into the same model, so data from the
 * wrapper and the wrapped documents accumulates together.
 */
package com.smaato.soma.internal.utilities;

import android.util.Xml;

import com.smaato.soma.debug.DebugCategory;
import com.smaato.soma.debug.DebugLog;
import com.smaato.soma.debug.DebugMessage;
import com.smaato.soma.internal.requests.RequestConfig;
import com.smaato.soma.internal.vast.VastAdModel;
import com.smaato.soma.internal.vast.VastCompanion;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {
	
	/**
	 * Tag attached to every DebugMessage this parser logs.
	 */
	public static String LOG_TAG = "VASTParser";

	private static final String AD_TAG_URI = "VASTAdTagURI";
	private static final String VAST = "VAST";
	private static final String VERSION = "version";
	private static final String CLICK_THROUGH = "ClickThrough";
	private static final String CLICK_TRACKING = "ClickTracking";

	private static final String COMPANION = "Companion";
	private static final String STATIC_RESOURCE = "StaticResource";
	private static final String HTML_RESOURCE = "HTMLResource";
	private static final String COMPANION_CLICK_THROUGH = "CompanionClickThrough";
	private static final String COMPANION_CLICK_TRACKING = "CompanionClickTracking";
	private static final String COMPANION_ADS = "CompanionAds";
	private static final String VIDEO_CLICKS = "VideoClicks";
	private static final String NON_LINEAR_ADS = "NonLinearAds";
	private static final String AD = "Ad";
	private static final String IN_LINE = "InLine";
	private static final String WRAPPER = "Wrapper";
	private static final String IMPRESSION = "Impression";
	private static final String CREATIVES = "Creatives";
	private static final String CREATIVE = "Creative";
	private static final String LINEAR = "Linear";
	private static final String DURATION = "Duration";
	private static final String TRACKING_EVENTS = "TrackingEvents";
	private static final String TRACKING = "Tracking";

	private static final String MEDIA_FILES = "MediaFiles";
	private static final String MEDIA_FILE = "MediaFile";

	/**
	 * A null namespace makes require() skip the namespace check and getAttributeValue() match
	 * unprefixed attributes; namespace processing is also switched off in parseVast.
	 */
	private static final String NO_NAMESPACE = null;
	/**
	 * Target of every reader method; parseVast assigns it before any reader runs, and it keeps
	 * pointing at the last parsed model afterwards.
	 */
	VastAdModel vastModel = null;

	private String cleanText (String text) {
		return text.trim().replace("\r","").replace("\n","");
	}

	/**
	 * Loads and parses the VAST document that the VASTAdTagURI of a wrapper points to.
	 */
    private VastAdModel fetchWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException {
        // readElementText leaves the parser on the end tag, which the second require() checks,
        // both when text was present and when the element was empty.
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, AD_TAG_URI);
        final String vastAdTagUriString = readElementText(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, AD_TAG_URI);
		if(null != vastAdTagUriString){
			DebugLog.log(new DebugMessage(LOG_TAG, "VASTAdTagURI found is" + vastAdTagUriString, 1, DebugCategory.DEBUG));
			try {
				URL url = new URL(vastAdTagUriString);
				HttpURLConnection urlConnection;
				// Routes the request through the proxy from RequestConfig when one is configured,
				// otherwise connects directly.
				if (RequestConfig.getInstance().getProxy() == null) {
					urlConnection = (HttpURLConnection) url.openConnection();
				} else {
					urlConnection = (HttpURLConnection) url.openConnection(RequestConfig.getInstance().getProxy());
				}
				urlConnection.setRequestMethod("GET");
				// Five-second limits on connecting and on reading stop a slow ad server from
				// stalling the parse indefinitely.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.setRequestProperty("User-Agent", RequestConfig.getInstance().getUserAgent());
				urlConnection.connect();
				// Passes the same model, so impressions and tracking URLs from the wrapped
				// document are added to those already collected; parseVast closes this response
				// stream itself.
				return parseVast(urlConnection.getInputStream(), vastModel);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}else{
			DebugLog.log(new DebugMessage(LOG_TAG, "No listener set for wrapped VAST xml.", 1, DebugCategory.DEBUG));
			return null;
		}
    }

	private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, AD);
		// Standard pull loop: text and other events are ignored, and each handled child reader
		// returns positioned on its own end tag, so the next END_TAG seen here is the one closing
		// Ad.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals(IN_LINE)) {
				DebugLog.log(new DebugMessage(LOG_TAG, "VAST file contains inline ad information.", 1, DebugCategory.DEBUG));
				readInLine(parser);
			}
			if (name.equals(WRAPPER)) {
				DebugLog.log(new DebugMessage(LOG_TAG, "VAST file contains inline ad information.", 1, DebugCategory.DEBUG));
				readWrapper(parser);
			}
		}
	}
    private String readTrimmedText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = "";
	    if (parser.next() == XmlPullParser.CDSECT) {
	        parser.nextToken();
	        text = parser.getText().trim();
	        parser.nextTag();
	    }
	    return text;
    }
    
    /**
     * Parses the CompanionAds element that's inside a vast xml document
     * @return VastCompanion, an object that wraps the image contents for the vast banner or a html document for a html banner
     */
    private VastCompanion readCompanionAds(XmlPullParser parser) throws XmlPullParserException, IOException {
    	// Called while on the CompanionAds start tag without a require() check. Each Companion
    	// builds a fresh VastCompanion and stores it in the model, so the last Companion wins, and
    	// that one is also returned (null if there was none).
    	VastCompanion vastCompanion = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(COMPANION)) {
            	String width = parser.getAttributeValue(NO_NAMESPACE, "width");
            	String height = parser.getAttributeValue(NO_NAMESPACE, "height");
            	vastCompanion = new VastCompanion();
            	// A missing or non-numeric width or height throws NumberFormatException, which
            	// propagates up to the catch in parseVast and ends the whole parse.
            	vastCompanion.setWidth(Integer.parseInt(width));
            	vastCompanion.setHeight(Integer.parseInt(height));
            	while (parser.next() != XmlPullParser.END_TAG) {
            		if (parser.getEventType() != XmlPullParser.START_TAG) {
            			continue;
            		}
            		String nameCompaion = parser.getName();
            		if (nameCompaion.equals(STATIC_RESOURCE)) {
            			vastCompanion.setStaticResource(readElementText(parser));
            		} else if (nameCompaion.equals(HTML_RESOURCE)) {
            			vastCompanion.setHtmlResource(readElementText(parser));
            		} else if (nameCompaion.equals(COMPANION_CLICK_THROUGH)) {
            			vastCompanion.setClickThrough(readElementText(parser));
            		} else if (nameCompaion.equals(COMPANION_CLICK_TRACKING)) {
            			// CompanionClickTracking URLs and Tracking URLs share one list on the
            			// companion.
            			vastCompanion.getTrackingUrls().add(readElementText(parser));
            		} else if (nameCompaion.equals(TRACKING_EVENTS)) {
            			// The event attribute of these Tracking elements is not read, so companion
            			// tracking URLs are kept without their event names.
            			while (parser.next() != XmlPullParser.END_TAG) {
            				if (parser.getEventType() != XmlPullParser.START_TAG) {
            					continue;
            				}
            				String nameTrackingEvents = parser.getName();
            				if (nameTrackingEvents.equals(TRACKING)) {
            					String trackingUrl = readElementText(parser);
            					vastCompanion.getTrackingUrls().add(trackingUrl);
            				} else {
            					skipElement(parser);
            				}
            			}
            		} else {
            			skipElement(parser);
            		}
            	}
            	vastModel.setCompanion(vastCompanion);
            } else {
            	skipElement(parser);
            }
        }
        return vastCompanion;
    }
    
    private void readCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, CREATIVE);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name == null) { 
				skipElement(parser);
			}
			if (name.equals(LINEAR)) {
				DebugLog.log(new DebugMessage(LOG_TAG, "VAST Linear Tag.", 1, DebugCategory.DEBUG));
				readLinear(parser);
			} else if (name.equals(COMPANION_ADS)) {
				// The returned companion is not needed here because readCompanionAds already
				// stored it on the model.
				readCompanionAds(parser);
			} else if (name.equals(NON_LINEAR_ADS)) {
				// NonLinearAds are not handled
				skipElement(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, CREATIVES);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name != null && name.equals(CREATIVE)) {
				readCreative(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, IN_LINE);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name != null && name.equals(IMPRESSION)) {
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, IMPRESSION);
				// Impressions are appended, so several Impression elements, or impressions from a
				// wrapper plus its wrapped document, all accumulate.
				vastModel.addImpression(readElementText(parser));
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, IMPRESSION);
			} else if (name != null && name.equals(CREATIVES)) {
				readCreatives(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	/**
	 * Reads the Linear element in the VAST xml, containing information such as the duration of the video
	 * and general properties.
	 */
	private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, LINEAR);
		while (parser.next() != XmlPullParser.END_TAG) {
			String name = parser.getName();
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (name != null && name.equals(DURATION)) {
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, DURATION);
				// Stored as the raw element text, for example "00:00:30"; no conversion to seconds
				// happens here.
				vastModel.setDuration(readElementText(parser));
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, DURATION);
			} else if (name != null && name.equals(TRACKING_EVENTS)) {
				readTrackingEvents(parser);
			} else if (name != null && name.equals(MEDIA_FILES)) {
				readMediaFiles(parser);
			} else if (name != null && name.equals(VIDEO_CLICKS)) {
				readVideoClicks(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	private void readMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, MEDIA_FILES);
		String url = "";
		// Keyed by bitrate in ascending order, so firstEntry() is always the lowest bitrate seen
		// so far in this MediaFiles element.
		TreeMap<Integer, String> mediaFilesVideo = new TreeMap();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name != null && name.equals(MEDIA_FILE)) {
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, MEDIA_FILE);
				// Attributes must be read while the parser is still on the start tag, before
				// readElementText moves past it.
				final String type = parser.getAttributeValue(null, "type");
				final String bitrate = parser.getAttributeValue(null, "bitrate");
				url = readElementText(parser);
				if(url != null){
                    // The pull parser already decodes entities once, so this handles doubly
                    // escaped URLs. For example, raw "&amp;amp;" arrives as "&amp;" and becomes
                    // "&". Because &amp; is replaced first, "&amp;lt;" in the text ends up as "<".
                    url = url.replaceAll("&amp;","&").replaceAll("&lt;","<").replaceAll("&gt;",">");
					url = cleanText(url);
				}
				// only mp4, 3gpp, m4v and mov videos are supported
                if(type!=null && (type.equalsIgnoreCase("video/mp4") || type.equalsIgnoreCase("video/3gpp") || type.equalsIgnoreCase("video/m4v") || type.equalsIgnoreCase("video/mov") )) {
	                try {
		                // A missing or non-numeric bitrate makes Integer.valueOf throw, so that
		                // file is dropped. A repeated bitrate replaces the earlier URL.
		                mediaFilesVideo.put(Integer.valueOf(bitrate), url);
	                } catch (Exception ignore) {
		                // ignore invalid bitrate values
	                }
	                // The model's URL is updated after every accepted file. For example, mp4 at
	                // 800 sets the 800 URL, and a later 3gpp at 300 replaces it with the 300 URL.
	                // A separate MediaFiles element starts a new map, and whichever is processed
	                // last sets the final URL.
	                if (mediaFilesVideo.firstEntry() != null && mediaFilesVideo.firstEntry().getValue() != null) {
		                // get video file with lowest bit rate
		                vastModel.setMediaFileUrl(mediaFilesVideo.firstEntry().getValue());
	                }
                } else {
                    DebugLog.log(new DebugMessage(LOG_TAG, "No compatible mediafile found.", 1, DebugCategory.DEBUG));
                }
				// Fails if the MediaFile contained a child element rather than plain text; the
				// exception ends the parse in parseVast.
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, MEDIA_FILE);
				
			} else {
				skipElement(parser);
			}
		}
	}

    
    // Reads a tag that contains plain text
    private String readElementText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns "" unless the very next event is text. For an empty element it returns with the
        // parser already on the end tag.
        String result = "";
        try{
            // Exceptions are printed and swallowed, which can leave the parser part way through
            // the element; the caller's following require() then throws instead.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText().trim();
                result = cleanText(result);
                // nextTag() skips trailing whitespace and moves to the end tag, so callers find
                // the parser on the closing tag.
                parser.nextTag();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a tracking event set of properties such as start progression and end of video
     */
	private void readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, TRACKING_EVENTS);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals(TRACKING)) {
				// The event name (for example "start" or "complete") is read before the text,
				// because the start tag's attributes are gone once the parser moves on.
				final String event = parser.getAttributeValue(null, "event");
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, TRACKING);
				// Stores url
				vastModel.addTrackingEvent(event, readElementText(parser));
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, TRACKING);
			} else {
				skipElement(parser);
			}
		}
	}
	
	/**
	 * Reads the clicks data from the vast document
	 */
	private void readVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, VIDEO_CLICKS);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			
			if (name != null && name.equals(CLICK_THROUGH)) {
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, CLICK_THROUGH);
				// ClickThrough is a single value, so a later one overwrites an earlier one;
				// ClickTracking URLs are appended.
				vastModel.setClickThroughUrl(readElementText(parser));
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, CLICK_THROUGH);
			} else if (name != null && name.equals(CLICK_TRACKING)) {
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, CLICK_TRACKING);
				vastModel.addClickTracking(readElementText(parser));
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, CLICK_TRACKING);
			} else {
				skipElement(parser);
			}
		}
	}
	
	private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, WRAPPER);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name != null && name.equals(IMPRESSION)) {
				parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, IMPRESSION);
				vastModel.addImpression(readElementText(parser));
				parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, IMPRESSION);
			} else if (name != null && name.equals(CREATIVES)) {
				readCreatives(parser);
			} else if (name != null && name.equals(AD_TAG_URI)) {
                // The fetch runs synchronously inside the parse, so the wrapped document is merged
                // into the model before the rest of this Wrapper is read. A wrapped document that
                // is itself a Wrapper fetches again in the same way.
                fetchWrappedVast(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	// Skips tags the parser isn't interested in. Uses depth to handle nested tags.
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must be called on a start tag. The parser returns on that element's matching end tag.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// For <a><b/></a> entered at a, b's start tag raises the depth to 2, b's end tag lowers it
		// to 1, and a's end tag lowers it to 0 and stops the loop.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	/**
	 * Fills the given model, or a new one when null is passed, and returns it even when parsing
	 * stopped early. Exceptions from parsing are printed rather than thrown, so the declared
	 * exceptions can only come from closing the stream.
	 */
	protected VastAdModel parseVast(InputStream in, VastAdModel vastModel) throws XmlPullParserException, IOException {
		try{
			this.vastModel = vastModel;
			if(vastModel==null){
				this.vastModel = new VastAdModel();
			}
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, tag names are compared exactly as written, prefix included,
			// against the constants above.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the document's encoding itself.
			parser.setInput(in, null);
			parser.nextTag();
			// A root element other than VAST throws here, is caught below, and leaves the model
			// empty apart from anything the caller supplied.
			parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, VAST);
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				// Starts by looking for the AD tag
				if (AD.equals(parser.getName())) {
					readAd(parser);
				} else {
					skipElement(parser);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The stream is closed in every case, including the recursive calls for wrapped
			// documents.
			in.close();
		}
		return this.vastModel;
	}

}
