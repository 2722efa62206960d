/*
 * Reads a saved XML response string, keyed by cacheKey, from AccountStore or from the default
 * SharedPreferences, and parses it with dom4j at construction time. Direct children of the root
 * fill topFields, with Code and Msg also picked out. Top-level Table elements become rows in
 * tableRows, or for getNewsPic are stored through LocalDataStore instead. Row elements fill rows
 * plus a parallel list of their nested tables. Msg is static, so the last parse or setMsg call is
 * shared by all instances.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XmlResponseParser {
    /**
     * Stays "0" when there is no saved XML, the parse fails, or the root has no Code child.
     */
    private String code = "0";
    /**
     * Static: each parse that finds a Msg child overwrites it for every instance.
     */
    private static String responseMsg;
    private HashMap<String, String> topFields;
    private ArrayList<HashMap<String, String>> tableRows;
    /**
     * rows.get(i) and nestedTables.get(i) describe the same Row element.
     */
    private ArrayList<HashMap<String, String>> rows;
    private ArrayList<ArrayList<HashMap<String, String>>> nestedTables;
    private boolean hasRows = false;
    private boolean hasTables = false;
    private AccountStore cache;
    private String cacheKey;
    private Context context;

    /**
     * initData runs before this.context is assigned below, so it sets context itself, because
     * parsing getNewsPic tables needs it.
     */
    XmlResponseParser(Context context, String cacheKey, boolean fromAccount) {
        this.cache = new AccountStore(context, cacheKey);
        this.cacheKey = cacheKey;
        this.initData(context, fromAccount);
        this.context = context;
    }

    private void initData(Context context, boolean fromAccount) {
        this.topFields = new HashMap<>();
        this.tableRows = new ArrayList<>();
        this.rows = new ArrayList<>();
        this.nestedTables = new ArrayList<>();
        this.context = context;
        // Parsing runs only after the collections exist, since it adds to them.
        this.load(context, fromAccount);
    }

    private void parseElements(Element root) {
        for (Element e : root.elements()) {
            String key = e.getName();
            String value = e.getTextTrim();

            // Row and Table are only flagged here. Every other child goes into topFields,
            // including Code and Msg. A repeated name keeps its last value, so two <Item> elements
            // leave the second.
            switch (key){
                case "Row":
                    this.hasRows = true;
                    break;
                case "Table":
                    this.hasTables = true;
                    break;
                default:
                    if (key.equals("Code"))
                        this.code = value;
                    else if (key.equals("Msg"))
                        XmlResponseParser.responseMsg = value;
                    this.topFields.put(key, value);
                    break;
            }
        }
    }

    /**
     * Rows are parsed before tables, and each only if its flag was set by parseElements.
     */
    private void parseSections(Element root) {
        if (this.hasRows)
            this.parseRows(root);
        if (this.hasTables)
            this.parseTables(root);
    }

    /**
     * Flattens only the direct children, with text trimmed. For <Row><Name> a
     * </Name><Id>3</Id></Row> the map is {Name=a, Id=3}; repeated names keep the last value.
     */
    private HashMap<String, String> elementToMap(Element element) {
        List<Element> childrenElements = element.elements();
        HashMap<String, String> thisRow = new HashMap<>();
        for (int i = 0; i < childrenElements.size(); i++) {
            Element childrenElement = childrenElements.get(i);
            String key = childrenElement.getName();
            String value = childrenElement.getTextTrim();
            thisRow.put(key, value);
        }
        return thisRow;
    }

    private void parseTables(Element root) {
        List<Element> table = root.elements("Table");
        int tableCount = table.size();
        if (tableCount == 0)
            return;
        for (int j = 0; j < tableCount; j++) {
            Element eTableRows = table.get(j);
            // For getNewsPic each table is saved as NewsNum and Pic instead, so tableRows stays
            // empty and copyRows adds nothing.
            if (this.cacheKey.equals("getNewsPic")) {
                String newsNum = eTableRows.elementTextTrim("NewsNum");
                String pic = eTableRows.elementTextTrim("Pic");
                LocalDataStore.getInstance().saveAdvicePicture(this.context, newsNum, pic);
            } else {
                HashMap<String, String> thisRow = elementToMap(eTableRows);
                this.tableRows.add(thisRow);
            }
        }
    }

    private void parseRows(Element root) {
        List<Element> elements = root.elements("Row");
        int rowsCount = elements.size();
        if (rowsCount == 0)
            return;
        for (int i = 0; i < rowsCount; i++) {
            Element eRow = elements.get(i);
            // The Row's own map also receives a "Table" key for any nested Table child, holding
            // that child's trimmed text.
            this.rows.add(elementToMap(eRow));
            List<Element> table = eRow.elements("Table");
            int tableCount = table.size();
            ArrayList<HashMap<String, String>> tableRows = new ArrayList<>();
            for (int j = 0; j < tableCount; j++) {
                Element eTableRows = table.get(j);
                tableRows.add(elementToMap(eTableRows));
            }
            // An empty list is still added for a Row without tables, keeping the index pairing
            // with rows.
            this.nestedTables.add(tableRows);
        }
    }

    private void load(Context context, boolean fromAccount) {
        String xml;
        if (fromAccount) {
            // AccountStore was built with the same cacheKey in the constructor.
            xml = this.cache.getSavedResult();
        } else { // 从首选项中读取部分其他消息
            xml = PreferenceManager.
                    getDefaultSharedPreferences(context).
                    getString(this.cacheKey, null);
        }
        // With no saved XML nothing is parsed: code stays "0", topFields is empty and getField
        // returns "".
        if (xml == null || xml.equals(""))
            return;
        try {
            SAXReader reader = new SAXReader();
            // external entities resolve to empty content
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Reads from the string directly; the entity resolver above is in place before this
            // call.
            Document doc = reader.read(new StringReader(xml));
            Element root = doc.getRootElement();
            this.parseElements(root);
            // will run when a table has at least a row or a child-table is detected
            if (this.hasRows || this.hasTables)
                this.parseSections(root);
        } catch (DocumentException e) {
            // A malformed string is only logged, leaving the same empty state as missing XML.
            e.printStackTrace();
        }
    }

    /**
     * getMsg() - Get error messages within root.
     *
     * @return error message
     */
    public static String getMsg() {
        return responseMsg;
    }

    /**
     * getField() - Get a field within root.
     *
     * @param key - Key
     * @return Value
     */
    public String getField(String key) {
        // Returns "" only when no field was parsed; a missing key in a non-empty map returns null.
        if (this.topFields.size() == 0)
            return "";
        return this.topFields.get(key);
    }

    /**
     * getCode() - Get error code within root.
     *
     * @return Error code
     */
    public String getCode() {
        return this.code;
    }

    /**
     * copyRows() - Copy all rows to an explicit list with format of String-HashMap.
     *
     * @param values - A non-null list
     */
    public void copyRows(ArrayList<HashMap<String, String>> values) {
        // Appends only the top-level Table rows, not rows or nestedTables, and does not clear
        // values first.
        values.addAll(this.tableRows);
    }

    public static void setMsg(String msg) {
        // Sets the shared message seen by getMsg on every instance.
        XmlResponseParser.responseMsg = msg;
    }
}
