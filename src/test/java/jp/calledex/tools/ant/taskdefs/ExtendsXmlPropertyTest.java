/*
 * Runs ExtendsXmlProperty on XML written to a temporary file and checks the resulting Ant
 * properties. load turns on keeproot, so names start with the root element, and semantic
 * attributes, so attributes appear as ".name" segments such as stack.license.file. Each load uses
 * a new file and a new Project, so properties from earlier loads cannot interfere.
 */
package jp.calledex.tools.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtendsXmlPropertyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project load(String xml, String moreTypes) throws IOException {
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes("UTF-8"));
        out.close();
        Project project = new Project();
        ExtendsXmlProperty property = new ExtendsXmlProperty();
        property.setProject(project);
        property.setFile(file);
        property.setSemanticAttributes(true);
        property.setKeeproot(true);
        property.setMoreTypes(moreTypes);
        property.execute();
        return project;
    }

    @Test
    public void numbersStackProductsAndDependsAndCountsThem() throws IOException {
        Project p = load("<?xml version='1.0' encoding='UTF-8'?><stack>"
                + "<application><name>OpenStandia/Test</name><ver>1.0</ver></application>"
                + "<license file='license.txt'/>"
                + "<products><product no='5' def='a.xml'/>"
                + "<note>x</note>"
                + "<product no='7' def='b.xml'><depend>5</depend><depend>9</depend></product></products>"
                + "<note>y</note><note>z</note></stack>",
                "install-before, product, install-after, depend");
        assertEquals("OpenStandia/Test", p.getProperty("stack.application.name"));
        assertEquals("license.txt", p.getProperty("stack.license.file"));
        // Two <product> siblings under <products>; the <note> between them is not counted.
        assertEquals("2", p.getProperty("stack.products.product.num"));
        assertEquals("5", p.getProperty("stack.products.product.1.no"));
        assertEquals("b.xml", p.getProperty("stack.products.product.2.def"));
        // Product 1 has no depend children, so no count is set under it.
        assertNull(p.getProperty("stack.products.product.1.depend.num"));
        assertEquals("2", p.getProperty("stack.products.product.2.depend.num"));
        // A depend's text becomes the value of its indexed property.
        assertEquals("9", p.getProperty("stack.products.product.2.depend.2"));
        // moreTypes以外の同名要素はXmlPropertyと同じくカンマで連結される
        assertEquals("y,z", p.getProperty("stack.note"));
        // The note inside products has a different parent and gets its own property.
        assertEquals("x", p.getProperty("stack.products.note"));
    }

    @Test
    public void numbersPatternsWithTextAndAttributes() throws IOException {
        Project p = load("<?xml version='1.0' encoding='UTF-8'?><product><name>SampleWeb</name>"
                + "<config><pattern sub='1'>標準構成</pattern><pattern sub='2'>SSL構成</pattern></config></product>",
                "pattern, file, exec, arg");
        assertEquals("SampleWeb", p.getProperty("product.name"));
        assertEquals("2", p.getProperty("product.config.pattern.num"));
        // An indexed element's text becomes its value and its attribute sits under the same
        // indexed prefix, e.g. product.config.pattern.2 = SSL構成 and product.config.pattern.2.sub =
        // 2.
        assertEquals("標準構成", p.getProperty("product.config.pattern.1"));
        assertEquals("SSL構成", p.getProperty("product.config.pattern.2"));
        assertEquals("2", p.getProperty("product.config.pattern.2.sub"));
    }
}
