/*
 * Downloads an update descriptor over HTTP and parses it with SAX into an UpdateConfig: top-level
 * settings such as tips, versions and the APK URL and MD5, a list of db components, and a list of
 * element toggles. fetchUpdateInfo, or setXmlContent, must supply the text before parseUpdateInfo
 * runs, and the query getters read the result of the last parse. While parsing, startElement opens
 * a db or an element, characters gathers text, and endElement sends that text by tag name to all
 * three setters before clearing it. Parsing a db id also sets the component's local path, and a
 * version on a CheckLicense db updates the stored license.
 */
package com.jalnerel.mobilecare.update;

import android.text.TextUtils;

import app.config2.AppConfig;
import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameDbUtil;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.websecurity.BrowserProtectConfig;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import net.valnelor.JsonRequestHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateInfoHandler extends DefaultHandler {

	private static final String ROOT_TAG = "amcupdate";
	/**
	 * Non-null only between an opening and a closing db tag; db-only tags seen outside a db are
	 * ignored.
	 */
	private UpdateComponent currentDb;
	private UpdateConfigItem currentElement;
	private String currentTag;
	/**
	 * Reset on every start tag and end tag, so text from different tags never mixes.
	 */
	private String textBuffer;
	private boolean rootFound;
	private int availableCount;
	private String xmlContent;

	private UpdateConfig updateInfo;

	/**
	 * Called for every closing tag whatever its parent, so one of these names inside a db or
	 * element would set the top-level field as well.
	 */
	private void setConfigValue(String cTag) {
		if (cTag.equals("mintip")) {
			updateInfo.info.minTip = textBuffer;
		} else if (cTag.equals("minversion")) {
			updateInfo.info.minVersion = textBuffer;
		} else if (cTag.equals("maxtip")) {
			updateInfo.info.maxTip = textBuffer;
		} else if (cTag.equals("maxversion")) {
			updateInfo.info.maxVersion = textBuffer;
		} else if (cTag.equals("upgradeapk")) {
			updateInfo.info.upgradeApk = textBuffer;
		} else if (cTag.equals("upgradeurl")) {
			updateInfo.info.upgradeUrl = textBuffer;
		} else if (cTag.equals("upgradeurl2")) {
			updateInfo.info.upgradeUrl2 = textBuffer;
		} else if (cTag.equals("apkmd5")) {
			updateInfo.info.apkMd5 = textBuffer;
		} else if (cTag.equals("updateMode")) {
			updateInfo.info.updateMode = textBuffer;
		}
	}

	private void setDbValue(String cTag) {
		if (currentDb == null) {
			return;
		}

		// A closing db tag commits the component to the list; a version tag reads currentDb.type,
		// which only the id tag sets.
		if (cTag.equals("db")) {
			updateInfo.components.add(currentDb);
			currentDb = null;
		} else if (cTag.equals("id")) {
			currentDb.type = textBuffer;
			// paymentguard and threaturl get their own configured paths; every other id uses the
			// game data path.
			if (textBuffer.equals("paymentguard")) {
				PaymentGuardPrefs prefs = PaymentGuardPrefs.getInstance();
				currentDb.setLocalPath(prefs.getDbFilePath());
			} else if (textBuffer.equals("threaturl")) {
				currentDb.setLocalPath(BrowserProtectConfig.getInstance().getDbFilePath());
			}else{
				currentDb.setLocalPath(GameDbUtil.getDataFilePath());
			}
		} else if (cTag.equals("name")) {
			currentDb.displayName = textBuffer;
		} else if (cTag.equals("url")) {
			currentDb.url = textBuffer;
		} else if (cTag.equals("md5")) {
			currentDb.md5 = textBuffer;
		} else if (cTag.equals("version")) {
			currentDb.localVersion = textBuffer;
			if (currentDb.type.equals("CheckLicense")) {
				LogUtils.logInfo("UpdateInfoHandler--license 配置，mValue：" + textBuffer + ">>>>");
				if (!TextUtils.isEmpty(textBuffer)) {
					String mValue = AppPreferences.getInstance().getLantaViaLicense();
					// The license is stored only when the new non-empty value differs, so parsing
					// the same descriptor again writes nothing.
					if (!textBuffer.equals(mValue)) {
						// 重新设置了license
						LogUtils.logInfo("UpdateInfoHandler--重新设置了license");
						AppPreferences.getInstance().setLantaViaLicense(textBuffer);
					}
				}
			}

		} else if (cTag.equals("product_version")) {
			currentDb.extraParam = textBuffer;
		}
	}

	private void setElementValue(String cTag) {
		if (currentElement == null) {
			return;
		}

		if ("element".equals(cTag)) {
			updateInfo.toggles.add(currentElement);
			currentElement = null;
		} else if ("lab".equals(cTag)) {
			currentElement.type = textBuffer;
		} else if ("mode".equals(cTag)) {
			currentElement.value = textBuffer;
		} else if ("ver".equals(cTag)) {
			// For example, "1.2|1.3" gives [1.2, 1.3]; empty text gives an empty list, not null.
			currentElement.versions = new ArrayList<String>();
			if(textBuffer!=null&&textBuffer.length()>0){
				currentElement.versions.addAll(Arrays.asList(textBuffer.split("\\|")));
			}
		}
	}

	/**
	 * Each component recomputes its needUpdate first, so a call also refreshes that flag on every
	 * parsed component.
	 */
	public int countAvailableDbs() {
		int count = 0;
		for (UpdateComponent db : updateInfo.components) {
			db.checkNeedUpdate();
			if(db.needUpdate) {
				++count;
			}
		}
		return count;
	}

	public boolean fetchUpdateInfo() {
		StringBuilder sb=new StringBuilder(AppConfig.getUpgradeUrl());
		try {
			if(AppConfig.isTest()){
				xmlContent = JsonRequestHelper.getInstance().getString(sb.toString());
			}else{
				// In test config the bare URL is fetched with GET; otherwise a POST is sent with
				// the language as the lan query parameter.
				xmlContent = JsonRequestHelper.getInstance().postString(sb.append("?lan=").append(AppEnvironment.getLanguageCode()).toString());
			}
		}catch (ExecutionException | InterruptedException e){
			e.printStackTrace();
		}
		// An exception leaves xmlContent unchanged, so the result only says whether any text is
		// held.
		return !TextUtils.isEmpty(xmlContent);
	}

	public String getGbVersion() {
		for (UpdateComponent db : updateInfo.components) {
			if ("gb".equals(db.type)) {
				return db.localVersion;
			}
		}
		return "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one text node over several calls, so pieces are appended; text
		// directly under the root is skipped.
		if (!"amcupdate".equals(currentTag)) {
			textBuffer += new String(ch, start, length);
		}
	}

	public String getPaymentGuardVersion() {
		for (UpdateComponent db : updateInfo.components) {
			if ("paymentguard".equals(db.type)) {
				LogUtils.logErrorTagged("db version", db.localVersion);
				return db.localVersion;
			}
		}
		return "";
	}

	public UpdateConfigItem getCurrentElement() {
		return currentElement;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String cTag = localName;
		setConfigValue(cTag);
		setElementValue(cTag);
		setDbValue(cTag);
		textBuffer = "";
	}

	public UpdateConfig getUpdateInfo() {
		return updateInfo;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	/**
	 * For each core, product_version is preferred and version is used when it is empty. For
	 * example, core_def with product_version 3 and core_extra with an empty one and version 7 give
	 * "3.7"; a missing component adds "", as in ".7".
	 */
	public String getCoreVersion() {
		String coreDef = "";
		String coreExtra = "";
		for (UpdateComponent db : updateInfo.components) {
			if ("core_def".equals(db.type)) {
				coreDef = db.extraParam;
				if ("".equals(coreDef)) {
					coreDef = db.localVersion;
				}
			} else if ("core_extra".equals(db.type)) {
				coreExtra = db.extraParam;
				if ("".equals(coreExtra)) {
					coreExtra = db.localVersion;
				}
			}
		}
		return coreDef + "." + coreExtra;
	}

	/**
	 * Uses the count saved by the last successful parse, not a fresh check.
	 */
	public boolean hasAvailableDbs() {
		return availableCount > 0;
	}

	/**
	 * Resets all parse state first so the handler can be reused. Returns false on any parser
	 * exception or when amcupdate is not the document element.
	 */
	public boolean parseUpdateInfo() {
		rootFound = false;
		currentTag = "";
		availableCount= 0;
		updateInfo = new UpdateConfig();
		try {
			StringReader strReader = new StringReader(xmlContent);
			InputSource xmlSource = new InputSource(strReader);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches tags by localName, which a parser fills only when namespace aware.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// External entities are never resolved
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.setContentHandler(this);
			xmlReader.parse(xmlSource);
			if (!rootFound) {
				return false;
			}
			// Saved so that hasAvailableDbs can answer without scanning the list again.
			availableCount = countAvailableDbs();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// currentTag is empty only before the first start tag, so amcupdate counts as the root
		// only when it is the document element.
		if ("".equals(currentTag) && ROOT_TAG.equals(localName)) {
			rootFound = true;
		} else if ("element".equals(localName)) {
			currentElement = new UpdateConfigItem();
		} else if ("db".equals(localName)) {
			currentDb = new UpdateComponent();
		}
		currentTag = localName;
		textBuffer = "";
	}
}
