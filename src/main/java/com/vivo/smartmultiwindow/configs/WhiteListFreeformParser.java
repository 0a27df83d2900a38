/*
 * Parses a freeform whitelist XML with SAX into a WhiteListFreeformHandler and exposes that
 * handler's results. The caller picks a source with setFilePath or setXmlBytes, and fromFile lets
 * the last of these calls win. It then sets name and mode and calls parseConfig. An empty path or
 * empty byte array falls back to the asset named by setAssetsName. Each getter returns null, or -1
 * for the version, unless the latest parse attempt finished without an exception. The same handler
 * object is used for every parse.
 */
package com.vivo.smartmultiwindow.configs;

import android.content.Context;
import android.content.res.AssetManager;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WhiteListFreeformParser {
    private Context context = null;
    private byte[] xmlBytes = null;
    private String assetsName = null;
    private String filePath = null;
    private File file = null;
    /**
     * Cleared at the start of a byte or file parse and set only after parser.parse returns, so the
     * getters report results only from a parse that completed.
     */
    boolean parseSuccessful = false;
    private WhiteListFreeformHandler handler = new WhiteListFreeformHandler();
    private String name = null;
    private int mode = 0;
    boolean fromFile = false;

    public WhiteListFreeformParser(Context context) {
        this.context = context;
    }



    /**
     * A null or empty array falls back to the asset; otherwise name and mode reach the handler
     * before parsing starts.
     */
    private void parseFromBytes() {
        if (xmlBytes == null || xmlBytes.length <= 0) {
            parseFromAssets();
            return;
        }
        parseSuccessful = false;
        handler.setModel(name, mode);
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(xmlBytes);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The parser factory is made namespace-aware before the parser is created.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(input, handler);
            parseSuccessful = true;
            LogUtils.logInfo("WhiteListConfigParseFreeform",
                    "start readfile mSuccessed = " + parseSuccessful);
        } catch (Exception e) {
            LogUtils.logError("WhiteListConfigParseFreeform", "Exception e  = " + e);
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
        // An unset or empty path falls back to the asset, the same way an empty byte array does.
        if (filePath == null || filePath.length() <= 0) {
            parseFromAssets();
            return;
        }
        parseSuccessful = false;
        file = new File(filePath);
        // A path to a missing file leaves parseSuccessful false, so every getter returns null, and
        // there is no fallback to the asset here.
        if (file == null || !file.exists()) {
            return;
        }
        handler.setModel(name, mode);
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(input, handler);
            parseSuccessful = true;
            LogUtils.logInfo("WhiteListConfigParseFreeform",
                    "start readfile mSuccessed = " + parseSuccessful);
        } catch (Exception e) {
            LogUtils.logError("WhiteListConfigParseFreeform", "Exception e  = " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * fromFile starts false, so with no source set this reads bytes, finds none and goes to the
     * asset.
     */
    public void parseConfig() {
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

    public void setNameAndMode(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public void setXmlBytes(byte[] bytes) {
        xmlBytes = bytes;
        fromFile = false;
    }

    /**
     * Public and reachable directly. With no context or asset name it returns before clearing
     * parseSuccessful, so a result from an earlier parse stays readable.
     */
    public void parseFromAssets() {
        InputStream input = null;
        LogUtils.logInfo("WhiteListConfigParseFreeform", "startReadAssertFile context = "
                + context + ", assetsname = " + assetsName);
        if (context == null || assetsName == null || assetsName.length() <= 0) {
            return;
        }
        handler.setModel(name, mode);
        parseSuccessful = false;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            input = assetManager.open(assetsName);
            InputStream xmlInput = null;
            byte[] dataBytes = null;
            if (input != null) {
                // available() is taken as the whole asset size and one read call fills the buffer;
                // a count of zero or less is only logged, and parsing still goes ahead on the
                // array as it is.
                dataBytes = new byte[input.available()];
                int bufferCount = input.read(dataBytes);
                if (bufferCount <= 0) {
                    LogUtils.logError("WhiteListConfigParseFreeform", "whitelist-startReadAssertFile-bufferCount = " + bufferCount);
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
            LogUtils.logInfo("WhiteListConfigParseFreeform",
                    "startRead whitelist Assets mSuccessed = " + parseSuccessful);
        } catch (Exception e) {
            LogUtils.logError("WhiteListConfigParseFreeform", "Exception e  = " + e);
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
     * First list is the handler's whitelist apps, second its IME whitelist, third its full-screen
     * apps.
     */
    public ArrayList<AppInfo> getFirstList() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getWhiteListApps();
    }

    public ArrayList<AppInfo> getSecondList() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getImeWhiteListApps();
    }

    public String getStringValue() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getWhiteListSwitch();
    }

    public ArrayList<AppInfo> getThirdList() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getFullScreenApps();
    }

    /**
     * -1 is the value returned when no parse has succeeded.
     */
    public long getLongValue() {
        if (!parseSuccessful) {
            return -1;
        }
        return handler.getInnerFileVersion();
    }

    /**
     * Returns the handler's emergent activity names.
     */
    public ArrayList<String> getFreeformMap() {
        if (!parseSuccessful) {
            return null;
        }
        return handler.getEmergentActivities();
    }
}
