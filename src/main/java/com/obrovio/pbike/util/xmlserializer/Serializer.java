/*
 * Builds a tree of SerializedNode objects through a cursor and renders it as XML or JSON, or fills
 * the same tree by parsing XML through DOM or JSON through org.json. Writers call initData to open
 * a level, addProperty to append a child, addAttribute or setNamespace on the node just made
 * current, and endData to close the level. mStack holds the open child lists, mCurrentList is the
 * top one, and mCurrent is the last node touched. Every list pushed by initData must be popped by
 * endData, and endData(true) closes both lists of a named initData. toXML and toJSON only read
 * mData.
 */
package com.obrovio.pbike.util.xmlserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Serializer {

    /**
     * Unnamed root whose list holds the top-level nodes; toXML writes all of them, while toJSON
     * and getPropertyList use only the first.
     */
    SerializedNode mData;

    /**
     * The node that addAttribute, setNamespace and the xml overloads modify, and whose child list
     * newList opens; it is the last node added or the node that endData returned to.
     */
    SerializedNode mCurrent;

    SerializedNode mPrev;

    /**
     * The list newNode appends to; after each push it is the list on top of mStack.
     */
    ArrayList<SerializedNode> mCurrentList;

    /**
     * Open child lists with the innermost on top; popping it when empty throws
     * EmptyStackException.
     */
    Stack<ArrayList<SerializedNode>> mStack;

    // Constructors
    public Serializer() {
        // Starts with an empty root and an empty stack, so the first initData opens mData's own
        // list.
        clearData();
    }

    /**
     * With a name, this pushes the current node's list, appends a node with that name and pushes
     * that node's list too, leaving two lists open. With an empty name only the current node's
     * list is pushed, which is how a nested object fills the node its caller just added with
     * addProperty.
     */
    public void initData(String dataName) {
        newList();
        if (!dataName.equals("")) {
            newNode();
            mCurrent.name = dataName;
            newList();
        }
    }

    public void initData(String dataName, boolean xml) {
        initData(dataName);
        // With an empty name mCurrent is still the caller's node, so the flag lands on that node
        // rather than on a new one.
        mCurrent.xml = xml;
    }

    /**
     * Only the root is swapped; mCurrent, mCurrentList and mStack keep pointing into the previous
     * tree.
     */
    public void setData(SerializedNode data) {
        this.mData = data;
    }

    public void clearData() {
        mData = new SerializedNode();
        mCurrentList = new ArrayList<>();
        mCurrent = mData;
        mStack = new Stack<>();
    }

    /**
     * Detaches children and attributes throughout the tree, so toXML then returns an empty string,
     * and puts the cursor back on the root with an empty stack.
     */
    public void releaseData() {
        if (mCurrentList != null) {
            for (SerializedNode node : mCurrentList) {
                node.release();
            }
        }

        if (mData != null) {
            mData.release();
        }

        mCurrent = mData;
        mStack = new Stack<>();
    }

    /**
     * Appends a sibling to the current list and makes it current, so attributes added next belong
     * to it. A null value gives an element with no text in XML and "" in JSON.
     */
    public void addProperty(String key, String value) {
        newNode();
        mCurrent.name = key;
        mCurrent.value = value;
    }

    public void addProperty(String key, String value, boolean xml) {
        addProperty(key, value);
        mCurrent.xml = xml;
    }

    /**
     * Attributes keep insertion order and are written in that order; duplicate keys are not
     * merged.
     */
    public void addAttribute(String key, String value) {
        if (mCurrent.attrs == null) {
            mCurrent.attrs = new ArrayList<>();
        }
        mCurrent.attrs.add(new SerializerAttribute(key, value));
    }

    public void setNamespace(String namespace) {
        mCurrent.namespace = namespace;
    }

    /**
     * Pops one list, or two when isRoot is true. A named initData followed by endData(true) leaves
     * the stack as it was before; an empty-name initData must be closed with endData(false).
     */
    public void endData(boolean isRoot) {
        // Remove the list on the head
        mStack.pop();
        // Remove current list as well
        if (isRoot) {
            mStack.pop();
        }
        // Put current list on the head
        if (mStack.size() > 0) {
            mCurrentList = mStack.peek();
            // In the call order used by the writers and parsers here, the last node of the outer
            // list is the one whose list was just closed, because it was the most recent addition
            // there.
            mCurrent = mCurrentList.get(mCurrentList.size() - 1);
        }
    }

    /**
     * Returns the children of the first top-level node, for example metadata and trk for a GPX
     * tree, or null when nothing was built.
     */
    public ArrayList<SerializedNode> getPropertyList() {
        if (mData != null && mData.list != null && mData.list.size() > 0) {
            return mData.list.get(0).list;
        } else {
            return null;
        }
    }

    // Serialization to XML
    public String toXML() {
        // Writes elements only, with no declaration and no whitespace between tags; an empty tree
        // gives an empty string.
        StringBuilder sb = new StringBuilder();

        if (mData != null && mData.list != null && mData.list.size() > 0) {
            parseListXML(sb, mData);
        }

        return sb.toString();
    }

    // Serialization to JSON
    public String toJSON() {
        // Attributes and namespaces are not written, and only the first top-level node becomes the
        // single key of the outer object.
        StringBuilder sb = new StringBuilder("{");

        if (mData != null && mData.list != null && mData.list.size() > 0) {
            sb.append(parseListJSON(mData.list.get(0), false));
        }

        // Remove last coma if exists
        if (sb.toString().endsWith(",")) {
            sb.deleteCharAt(sb.toString().length() - 1);
        }
        sb.append("}");

        // Keys and values are already quoted and escaped where they are written.
        return sb.toString();
    }

    // Parse methods
    // XML deserialization
    public void fromXML(InputStream xml, boolean normalize) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        Document doc;
        Node rootNode;

        // Keep external entities from being resolved
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser does not support these features
        }

        // A parse or configuration failure is only printed; parsing comes before any tree change,
        // so the tree is left as it was.
        try {
            db = dbf.newDocumentBuilder();
            doc = db.parse(xml);

            if (normalize) {
                doc.normalize();
            }

            rootNode = doc.getDocumentElement();

            // A root holding exactly one node with a value, such as text, is treated as a leaf, so
            // <speed>12</speed> becomes a speed node containing a speed property "12". Element
            // nodes have no value, so any child element sends the root to parseNode.
            if (rootNode.getChildNodes().getLength() == 1 && rootNode.getFirstChild().getNodeValue() != null) {
                initData(rootNode.getNodeName());
                String value = rootNode.getFirstChild().getNodeValue();
                addProperty(rootNode.getNodeName(), value.trim());
                endData(false);
            } else {
                parseNode(rootNode);
            }

            // Either branch leaves the root node current, so its attributes land on it.
            NamedNodeMap rootAttrs = rootNode.getAttributes();
            for (int j = 0; j < rootAttrs.getLength(); j++) {
                addAttribute(rootAttrs.item(j).getNodeName(), rootAttrs.item(j).getNodeValue());
            }

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stream input is normalized, which merges adjacent text nodes before the single-child checks.
     */
    public void fromXML(InputStream xml) {
        fromXML(xml, true);
    }

    /**
     * Treats the string as plain, unescaped XML, which is then normalized.
     */
    public void fromXML(String xml) {
        fromXML(xml, false);
    }

    public void fromXML(String xml, boolean fromEscapedXML) {
        // An empty string leaves the tree unchanged.
        if (xml.length() > 0) {
            // Unescape the markup when the XML arrives escaped
            String xml_ = fromEscapedXML ? xml.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&#xD;", "\r") : xml;

            // String.getBytes uses the platform default charset, and escaped input is parsed
            // without normalizing.
            fromXML(new ByteArrayInputStream(xml_.getBytes()), !fromEscapedXML);
        }
    }

    // JSON deserialization
    public void fromJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Only the first key is used, and its value must be an object; otherwise getJSONObject
            // throws JSONException, which is printed and leaves the tree as it was.
            if (jsonObject.names() != null && jsonObject.names().length() > 0) {
                String name = jsonObject.names().getString(0);
                parseJSON(jsonObject.getJSONObject(name), name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Auxiliar Private methods
    // Add a node to the current list.
    private void newNode() {
        // Making the new node current is what lets addProperty and initData target it next.
        SerializedNode node = new SerializedNode();
        mCurrentList.add(node);
        mCurrent = node;
    }

    // Add a list to the current pointed node value and sets the last list as
    // current list.
    private void newList() {
        ArrayList<SerializedNode> list = new ArrayList<>();

        // A node that already has children keeps its list, so reopening it appends after them; an
        // empty list is simply replaced.
        if (mCurrent.list != null && mCurrent.list.size() > 0) {
            list = mCurrent.list;
        } else {
            mCurrent.list = list;
        }

        changeCurrentList(list);
    }

    // Push the list onto the stack and make it the current list
    private void changeCurrentList(ArrayList<SerializedNode> list) {
        mStack.push(list);
        mCurrentList = list;
    }

    // Recursive method that gets all properties from a list
    private void parseListXML(StringBuilder sb, SerializedNode node) {
        parseListXML(sb, node, null);
    }

    /**
     * namespace is the prefix inherited from the parent; a change to it here reaches only this
     * node's children, because each call has its own copy.
     */
    private void parseListXML(StringBuilder sb, SerializedNode node,
                              String namespace) {
        StringBuilder key = null;
        String tagOpen = "<";
        String tagClose = ">";

        if (node.name != null) {
            key = new StringBuilder(node.name);
        }

        // Add tag sections
        if (node.xml) {
            // A node flagged xml writes its tags as &lt; and &gt;, so the element appears as text,
            // and it skips namespace prefixes.
            tagOpen = "&lt;";
            tagClose = "&gt;";
        }

        // Add _key start tag
        if (key != null) {
            if (!node.xml) {
                if (namespace != null && !namespace.equals("")) {
                    // A node with a value and its own namespace takes its own prefix.
                    if (node.value != null && node.namespace != null
                            && !node.namespace.equals("")) { // Simple type
                        key.insert(0, ":").insert(0, node.namespace);
                    } else { // Complex type with new namespace and inherited
                        // namespace set
                        key.insert(0, ":").insert(0, namespace);

                        if (node.namespace != null && !node.namespace.equals(""))
                            namespace = node.namespace;
                    }
                } else if (node.namespace != null && !node.namespace.equals("")) { // Complex
                    // type
                    // with
                    // new
                    // namespace
                    key.insert(0, ":").insert(0, node.namespace);
                    namespace = node.namespace;
                }
            }
            sb.append(tagOpen);
            sb.append(key);

            // Add attributes
            if (node.attrs != null) {
                for (SerializerAttribute attr : node.attrs) {
                    sb.append(" ");
                    sb.append(attr.getKey());
                    sb.append("=\"");
                    // & is replaced first so that the &lt; and &quot; produced next are not
                    // escaped again; > is left as it is.
                    sb.append(attr.getValue().replace("&", "&amp;").replace("<", "&lt;")
                            .replace("\"", "&quot;"));
                    sb.append("\"");
                }
            }

            sb.append(tagClose);
        }

        // Add nested pool
        if (node.list != null) {
            // Children are written before the node's own value, so a node with both gets its text
            // after the child elements.
            for (SerializedNode n : node.list) {
                parseListXML(sb, n, namespace);
            }
        }

        // Add value if node was a simple type
        if (node.value != null) {
            // Only the output is escaped; the stored value stays as it was given.
            String value;
            if (node.xml) {
                // Escaped twice so the text survives the escaped tags: a<b becomes a&amp;lt;b,
                // which reads a&lt;b once the surrounding markup is unescaped.
                value = node.value.replace("&", "&amp;amp;").replace("<",
                        "&amp;lt;");
            } else {
                value = node.value.replace("&", "&amp;").replace("<",
                        "&lt;").replace(">", "&gt;");
            }

            // Trimming comes after escaping, so leading and trailing spaces in the value are
            // dropped.
            sb.append(value.trim());
        }

        // Add _key end tag
        if (key != null) {
            sb.append(tagOpen);
            sb.append("/");
            sb.append(key);
            sb.append(tagClose);
        }
    }

    // Recursive method that gets all properties from a list
    private String parseListJSON(SerializedNode node, boolean repeated) {
        StringBuilder sb = new StringBuilder();

        if (!repeated) {
            sb.append(JSONObject.quote(node.name) + ":");
        }

        // Only a node with children opens a brace, and the brace is closed after the last child.
        if (node.list != null && node.list.size() > 0) {
            sb.append("{");
        }

        ArrayList<String> parsed = new ArrayList<>();
        if (node.list != null) {
            for (SerializedNode n : node.list) {
                // Children sharing a name are grouped into one array at their first occurrence and
                // skipped afterwards, so two trkpt children under trkseg give "trkseg":{"trkpt":
                // [{...},{...}]}.
                if (isRepeated(node.list, n.name)) {
                    if (!parsed.contains(n.name)) {
                        parsed.add(n.name);
                        SerializedNode repeatedGroup = new SerializedNode();
                        repeatedGroup.list = getRepeatedNodes(node.list, n.name);
                        sb.append(JSONObject.quote(n.name) + ": [");
                        for (SerializedNode n_ : repeatedGroup.list) {
                            sb.append(parseListJSON(n_, true));
                        }
                        // Remove last coma if exists
                        if (sb.toString().endsWith(",")) {
                            sb.deleteCharAt(sb.toString().length() - 1);
                        }
                        sb.append("],");
                    }
                } else {
                    sb.append(parseListJSON(n, false));
                }

                // Remove last coma if exists
                if (node.list.indexOf(n) == node.list.size() - 1) {
                    if (sb.toString().endsWith(",")) {
                        sb.deleteCharAt(sb.toString().length() - 1);
                    }
                    sb.append("}");
                }
            }
        }

        // Add value if node was a simple type
        if (node.list == null || node.list.size() == 0) {
            if (node.value != null) {
                sb.append(JSONObject.quote(node.value.trim()));
            } else {
                sb.append("\"\"");
            }
        }

        // Every call ends with a comma, which the enclosing level strips before closing its brace
        // or bracket.
        sb.append(",");

        return sb.toString();
    }

    /**
     * Stops at the second match, so the result tells only whether the name repeats, not how often.
     */
    private boolean isRepeated(ArrayList<SerializedNode> list, String name) {
        int times = 0;

        for (SerializedNode n : list) {
            if (name.equals(n.name)) {
                times++;

                if (times == 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keeps the matching nodes in list order.
     */
    private ArrayList<SerializedNode> getRepeatedNodes(
            ArrayList<SerializedNode> list, String name) {
        ArrayList<SerializedNode> l = new ArrayList<>();

        for (SerializedNode n : list) {
            if (name.equals(n.name)) {
                l.add(n);
            }
        }

        return l;
    }

    /**
     * Each call opens this element's level with initData and closes it with the final endData. A
     * child element's initData pushes this node's list again, so endData pops it first; when the
     * child finishes, this node's list is back on top.
     */
    public void parseNode(Node node) {
        initData(node.getNodeName());

        NodeList list = node.getChildNodes();
        int nodeLength = list.getLength();

        Node current;
        for (int i = 0; i < nodeLength; i++) {
            if ((current = list.item(i)) != null) {
                if (current.getNodeType() == Node.ELEMENT_NODE) {
                    // An element whose only child has a value, such as text, becomes a leaf
                    // property. Elements with child elements, or with no children at all, go
                    // through parseNode, so <a/> becomes a node with an empty list.
                    if (current.getChildNodes().getLength() == 1
                            && current.getFirstChild().getNodeValue() != null) {
                        // The parser has already decoded entities once and this decodes them
                        // again, so source text &amp;lt; reaches the tree as <.
                        String value = current.getFirstChild().getNodeValue()
                                .replace("&amp;", "&").replace("&lt;", "<")
                                .replace("&gt;", ">");
                        addProperty(current.getNodeName(), value.trim());
                    } else {
                        endData(false);
                        parseNode(current);
                    }

                    // Parse attributes
                    NamedNodeMap attrs = current.getAttributes();
                    int attrLength = attrs.getLength();
                    for (int j = 0; j < attrLength; j++) {
                        addAttribute(attrs.item(j).getNodeName(), attrs.item(j)
                                .getNodeValue());
                    }
                }
            }
        }
        endData(false);
    }

    /**
     * Objects follow the same open and close pattern as parseNode; arrays add no level of their
     * own, and their elements become siblings named after the array's key.
     */
    private void parseJSON(Object obj, String key) {
        try {
            if (obj.getClass() == JSONObject.class) {
                initData(key);
                JSONObject jsonObject = (JSONObject) obj;
                JSONArray jsonArray = jsonObject.names();

                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    String name = jsonArray.getString(i);
                    Object object = jsonObject.get(name);

                    if (object.getClass() == JSONObject.class) {
                        // The child's initData pushes this object's list again, so it is popped
                        // first, as in parseNode.
                        endData(false);
                    }

                    parseJSON(object, name);
                }
                endData(false);
            } else if (obj.getClass() == JSONArray.class) {
                JSONArray jsonArray = (JSONArray) obj;

                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    Object object = jsonArray.get(i);

                    // Each object element becomes its own node named key, so
                    // {"trkpt":[{...},{...}]} yields two trkpt siblings, which toJSON groups back
                    // into an array. Nested arrays are skipped.
                    if (object.getClass() == JSONObject.class) {
                        endData(false);
                        parseJSON(object, key);
                    } else if (object.getClass() != JSONArray.class) {
                        // Numbers and booleans are kept as their text, and null as no value.
                        try {
                            addProperty(key, JSONObject.NULL.equals(object) ? null : object.toString().trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A scalar member becomes a leaf property named after its key, with the same text
                // conversion as array elements.
                addProperty(key, JSONObject.NULL.equals(obj) ? null : obj.toString().trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
