/*
 * Parses a split-screen whitelist XML with SAX into a WhiteListFileReadHandler, using the same
 * source choice as the freeform parser. setFilePath or setXmlBytes picks the source, with a
 * fallback to the named asset, and name, mode and level are passed to the handler first. Getter
 * names do not follow their data: getBuiltInList returns split apps, and getConfigMap returns IME
 * apps. The other getters return app modes, per-item string lists and split interactive items, and
 * each returns null, or -1 for the version, unless parseSuccessful is set.
 */
package com.vivo.smartmultiwindow.configs;

import android.content.Context;
import android.content.res.AssetManager;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WhiteListParser {

    private Context context = null;
    private byte[] xmlBytes = null;
    private String assetsName = null;
    private String filePath = null;
    private File file = null;
    /**
     * Cleared before a byte or file parse and set after a completed one; the asset path sets it
     * but never clears it.
     */
    boolean parseSuccessful = false;
    private WhiteListFileReadHandler handler = new WhiteListFileReadHandler();

    private String name = null;
    private int mode = 0;
    private int level = 0;
    boolean fromFile = false;

    public WhiteListParser(Context context) {
        this.context = context;
    }

    /**
     * A null or empty array falls back to the asset instead of parsing nothing.
     */
    private void parseFromBytes() {
        if (xmlBytes == null || xmlBytes.length <= 0) {
            parseFromAssets();
            return;
        }
        parseSuccessful = false;
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(xmlBytes);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(input, handler);
            parseSuccessful = true;
            LogUtils.logInfo("WhiteListConfigParse", "start readfile mSuccessed = " + parseSuccessful);
        } catch (Exception e) {
            LogUtils.logError("WhiteListConfigParse", "Exception e  = " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void parseFromFile() {
        if (filePath == null || filePath.length() <= 0) {
            parseFromAssets();
            return;
        }
        // A missing file leaves parseSuccessful false, so every getter returns null, and there is
        // no asset fallback.
        parseSuccessful = false;
        file = new File(filePath);
        if (file == null || !file.exists()) {
            return;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(input, handler);
            parseSuccessful = true;
            LogUtils.logInfo("WhiteListConfigParse", "start readfile mSuccessed = " + parseSuccessful);
        } catch (FileNotFoundException ex) {
            LogUtils.logError("WhiteListConfigParse", "Exception e  = " + ex);
        } catch (Exception e) {
            LogUtils.logError("WhiteListConfigParse", "Exception e  = " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void parseConfig() {
        // Upgrade info goes to the handler before either source is chosen, so every path parses
        // with the current name, mode and level.
        handler.setUpgradeInfo(name, mode, level);
        if (fromFile) {
            parseFromFile();
        } else {
            parseFromBytes();
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        fromFile = true;
    }

    public void setNameAndMode(String name, int mode, int level) {
        this.name = name;
        this.mode = mode;
        this.level = level;
    }

    public void setXmlBytes(byte[] bytes) {
        xmlBytes = bytes;
        fromFile = false;
    }

    /**
     * Public and reachable directly. With no context or asset name it returns at once. Because
     * parseSuccessful is not cleared here, a true value left by an earlier parse stays true if
     * this parse throws.
     */
    public void parseFromAssets() {
        InputStream input = null;
        LogUtils.logInfo("WhiteListConfigParse", "startReadAssertFile context = "
                + context + ", assetsname = " + assetsName);
        if (context == null || assetsName == null || assetsName.length() <= 0) {
            return;
        }
        // Repeats the upgrade info so that a direct call to this method also passes it to the
        // handler.
        handler.setUpgradeInfo(name, mode, level);
        try {
            AssetManager assetManager = context.getResources().getAssets();
            input = assetManager.open(assetsName);
            InputStream xmlInput = null;
            byte[] dataBytes = null;
            if (input != null) {
                // available() is taken as the asset size and filled by one read; a short count is
                // only logged before parsing.
                dataBytes = new byte[input.available()];
                int bufferCount = input.read(dataBytes);
                if (bufferCount <= 0) {
                    LogUtils.logError("WhiteListConfigParse", "whitelist-startReadAssertFile-bufferCount = " + bufferCount);
                }
                xmlInput = new ByteArrayInputStream(dataBytes);
            }
            if (xmlInput != null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                parser.parse(xmlInput, handler);
                parseSuccessful = true;
            }
            LogUtils.logInfo("WhiteListConfigParse", "startRead whitelist Assets mSuccessed = " + parseSuccessful);
        } catch (FileNotFoundException ex) {
            LogUtils.logError("WhiteListConfigParse", "Exception e  = " + ex);
        } catch (Exception e) {
            LogUtils.logError("WhiteListConfigParse", "Exception e  = " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void setAssetsName(String assetsName) {
        this.assetsName = assetsName;
    }

    /**
     * Returns the handler's split-app list.
     */
    public ArrayList<AppInfo> getBuiltInList() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getSplitApps();
    }

    /**
     * Returns the handler's IME app list.
     */
    public ArrayList<AppInfo> getConfigMap() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getImeApps();
    }

    public String getStringValue() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getWhitelistSwitch();
    }

    /**
     * Returns the per-app mode items the handler built.
     */
    public ArrayList<AppsModeItem> getItemMap() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getAppModes();
    }

    public long getLongValue() {
        if (!parseSuccessful) {
            return -1;
        }
        return handler.getInnerFileVersion();
    }

    /**
     * Maps each item name to its string list, as built by the handler.
     */
    public HashMap<String, ArrayList<String>> getConfigMap2() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getItemValues();
    }

    /**
     * Returns the handler's split interactive items, or null unless parseSuccessful is set.
     */
    public ArrayList<SplitInteractiveItem> getSplitInteractiveItems() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getInteractiveItems();
    }
}
