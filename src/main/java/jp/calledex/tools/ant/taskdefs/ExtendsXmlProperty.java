/*
 * Loads an XML file or resource into Ant properties the way XmlProperty does, but walks the DOM
 * itself so that repeated elements named in moreTypes get a 1-based index in their property name.
 * execute parses the input, then addNode and addChildNodes recurse down the tree, and the
 * inherited processNode turns each node into properties under the prefix built here. After a
 * parent's children are walked, a '<parent prefix>.<name>.num' property records how many indexed
 * siblings of each listed name it had. setMoreTypes must be called before execute; until then the
 * list is empty and nothing is numbered.
 */
package jp.calledex.tools.ant.taskdefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.XmlProperty;
import org.apache.tools.ant.types.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XmlPropertyの拡張タスク。<br>
 * moreTypesで指定した要素(カンマ区切り)は、同名の兄弟要素の中での順番(1から)をプロパティ名に付加し、
 * 「親のプロパティ名.要素名.num」にその数を格納する。それ以外はXmlPropertyと同じ。
 */
public class ExtendsXmlProperty extends XmlProperty {

    /**
     * Names of elements to index. Only membership matters, checked with contains, so order and
     * duplicates have no effect.
     */
    private List<String> moreTypes = new ArrayList<String>();

    /**
     * 番号を付加する要素名を設定する。
     * 
     * @param moreTypes 要素名(カンマ区切り)
     */
    public void setMoreTypes(String moreTypes) {
        // Each call replaces the previous list rather than adding to it.
        this.moreTypes.clear();
        for (String type : moreTypes.split(",")) {
            // Entries are trimmed, so "product, depend" matches both names; a doubled comma gives
            // an empty entry that no element name can equal.
            this.moreTypes.add(type.trim());
        }
    }

    @Override
    public void execute() throws BuildException {
        Resource r = getResource();
        // A missing source is a configuration error, but a source that does not exist is only
        // logged at verbose level and no properties are set.
        if (r == null) {
            throw new BuildException("XmlProperty task requires a source resource");
        }
        if (!r.isExists()) {
            log("Unable to find property resource: " + r, Project.MSG_VERBOSE);
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(getValidate());
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities and DTDs go through the task's entity resolver.
            builder.setEntityResolver(getEntityResolver());
            Document document = null;
            // A file set with setFile is parsed directly; otherwise the resource's input stream is
            // read.
            if (getFile() != null) {
                document = builder.parse(getFile());
            } else {
                document = builder.parse(r.getInputStream());
            }
            Element topElement = document.getDocumentElement();
            // With keeproot the root element's name starts every property name, e.g.
            // "stack.products..."; without it the root is skipped and its children start from the
            // plain prefix.
            if (getKeeproot()) {
                addNode(topElement, getNodePrefix(getPrefix(), topElement), null);
            } else {
                addChildNodes(topElement, getPrefix(), null);
            }
        } catch (SAXException e) {
            throw new BuildException("Failed to load " + r, e);
        } catch (ParserConfigurationException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException("Failed to load " + r, e);
        }
    }

    /**
     * Ant 1.7.0のXmlPropertyはサブクラスのファイル指定(setFile)を拒否するため、許可する。
     */
    @Override
    protected boolean supportsNonFileResources() {
        return true;
    }

    /** ノード自身を処理し、子ノードを処理する。 */
    private void addNode(Node node, String nodePrefix, Object container) {
        // The object processNode returns is handed to the children as their container.
        Object nodeObject = processNode(node, nodePrefix, container);
        addChildNodes(node, nodePrefix, nodeObject);
    }

    /** 子ノードを処理する。moreTypesの要素には順番を付加し、その数を格納する。 */
    private void addChildNodes(Node parent, String prefix, Object container) {
        // Counts are per parent only, so indexing restarts at 1 under each parent; insertion order
        // fixes the order in which the .num properties are set.
        Map<String, Integer> nums = new LinkedHashMap<String, Integer>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text nodes keep the parent's prefix, so their content becomes the parent's own
            // value.
            String nodePrefix = getNodePrefix(prefix, child);
            // Only element children with a listed name are indexed; all others keep XmlProperty's
            // plain naming, where repeated names share one property.
            if (child.getNodeType() == Node.ELEMENT_NODE && moreTypes.contains(child.getNodeName())) {
                Integer num = nums.get(child.getNodeName());
                // Example: two <depend> children under one <product> get prefix.depend.1 and
                // prefix.depend.2, leaving nums as {depend=2}.
                num = (num == null) ? 1 : num + 1;
                nums.put(child.getNodeName(), num);
                nodePrefix += "." + num;
            }
            addNode(child, nodePrefix, container);
        }
        for (Map.Entry<String, Integer> entry : nums.entrySet()) {
            // setNewProperty leaves an already defined property unchanged. The count uses the
            // parent's unindexed prefix, e.g. stack.products.product.num = 2.
            getProject().setNewProperty(getNodePrefix(prefix, entry.getKey()) + ".num", entry.getValue().toString());
        }
    }

    /** テキストノード以外は、ノード名をプロパティ名に付加する。 */
    private String getNodePrefix(String prefix, Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            return prefix;
        }
        return getNodePrefix(prefix, node.getNodeName());
    }

    private String getNodePrefix(String prefix, String name) {
        // prefix must not be null; an empty or blank prefix gives the bare name, so no name starts
        // with a dot.
        if (prefix.trim().length() > 0) {
            return prefix + "." + name;
        }
        return name;
    }
}
