package com.dorlafen.xml;

import static org.junit.Assert.*;

import com.dorlafen.global.ObjectArrayList;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

public class SchemaReaderTest {

	private static final String	XS	= "{http://www.w3.org/2001/XMLSchema}";

	private static String schema(String attrs, String body) {
		return "<?xml version=\"1.0\"?>\n<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " + attrs + ">\n" + body + "\n</xs:schema>";
	}

	private static String failure(String xsd) throws Exception {
		try {
			new SchemaReader(null).read(xsd, null);
		} catch (XmlException e) {
			return e.getSqlState() + " " + e.getMessage();
		}
		return "read";
	}

	@Test
	public void xsdIsReadIntoItsModel() throws Exception {
		SchemaReader reader = new SchemaReader(null);
		ElementDecl2 schema = reader.read(schema("xmlns:t=\"urn:books\" targetNamespace=\"urn:books\" elementFormDefault=\"qualified\" blockDefault=\"#all\"",
				"<xs:annotation><xs:documentation xml:lang=\"en\">Books and <b>authors</b></xs:documentation></xs:annotation>\n"
				+ "<xs:element name=\"library\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"book\" type=\"t:bookType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType>"
				+ "<xs:key name=\"bookKey\"><xs:selector xpath=\"t:book\"/><xs:field xpath=\"@isbn\"/></xs:key></xs:element>\n"
				+ "<xs:complexType name=\"bookType\"><xs:sequence><xs:element name=\"title\" type=\"xs:string\"/>"
				+ "<xs:choice maxOccurs=\"3\"><xs:element name=\"author\" type=\"xs:string\"/><xs:element name=\"editor\" type=\"xs:string\"/></xs:choice>"
				+ "</xs:sequence><xs:attribute name=\"isbn\" type=\"t:isbn\" use=\"required\"/><xs:attribute name=\"lang\" type=\"xs:language\" default=\"en\"/></xs:complexType>\n"
				+ "<xs:simpleType name=\"isbn\"><xs:restriction base=\"xs:string\"><xs:pattern value=\"[0-9]{13}\"/><xs:length value=\"13\"/></xs:restriction></xs:simpleType>\n"
				+ "<xs:simpleType name=\"isbns\"><xs:list itemType=\"t:isbn\"/></xs:simpleType>\n"
				+ "<xs:group name=\"shelf\"><xs:sequence><xs:element ref=\"t:library\"/></xs:sequence></xs:group>"), null);
		assertEquals(6, schema.children.size());
		assertTrue(schema.abstractFlag); // elementFormDefault="qualified"
		assertEquals(31, schema.blockFlags); // #all
		assertEquals("en", ((ListNode) ((AttlistDecl) schema.children.get(0)).attributes.get(0)).namespace); // xml:lang

		// the global element: anonymous complex type, sequence of one unbounded optional element, a key
		ElementDeclNode library = (ElementDeclNode) schema.children.get(1);
		ParticleNode anonymous = (ParticleNode) library.particles.get(0);
		ComplexContent sequence = (ComplexContent) anonymous.choice;
		assertEquals(12, sequence.typeCode);
		ElementDeclNode book = (ElementDeclNode) sequence.particles.get(0);
		assertEquals("{urn:books}bookType", book.targetNamespace); // type, resolved
		assertEquals(-1, book.occurs);
		assertEquals(0, book.fixedValue); // minOccurs
		IdentityConstraint key = (IdentityConstraint) library.particles.get(1);
		assertEquals("t:book", key.selector.xpath);
		assertEquals("@isbn", ((Selector) key.fields.get(0)).xpath);

		// named types are in the symbol table under {namespace}name
		ParticleNode bookType = (ParticleNode) reader.getSymbols().findType("{urn:books}bookType");
		assertSame(schema.children.get(2), bookType);
		ComplexContent content = (ComplexContent) bookType.choice;
		assertEquals(2, content.particles.size());
		ComplexContent choice = (ComplexContent) content.particles.get(1);
		assertEquals(11, choice.typeCode);
		assertEquals(3, choice.maxOccurs);
		assertEquals(2, choice.particles.size());
		FtIndexNode isbn = (FtIndexNode) bookType.attributes.get(0);
		assertEquals("isbn", isbn.indexName);
		assertEquals("{urn:books}isbn", isbn.filter); // type
		assertEquals(1, isbn.limit); // use="required"
		assertEquals("en", ((FtIndexNode) bookType.attributes.get(1)).name); // default

		XsdElement isbnType = (XsdElement) reader.getSymbols().findType("{urn:books}isbn");
		AttributeWildcard2 restriction = isbnType.complexType;
		assertEquals(XS + "string", restriction.base);
		assertEquals("[0-9]{13}", ((ObjectArrayList) restriction.getFacet("pattern")).get(0));
		assertEquals("13", restriction.getFacet("length"));
		XsdElement isbns = (XsdElement) reader.getSymbols().findType("{urn:books}isbns");
		assertEquals("{urn:books}isbn", isbns.simpleType.value); // itemType

		// a named model group holds its sequence
		ParticleDecl shelf = (ParticleDecl) schema.children.get(5);
		ComplexContent shelfContent = shelf.attributeGroup;
		assertEquals("{urn:books}library", ((ElementDeclNode) shelfContent.particles.get(0)).ref);
	}

	@Test
	public void typeDefinedTwiceIsRefused() throws Exception {
		assertEquals("err:XQST0035 Type {urn:a}t defined more than once", failure(schema("targetNamespace=\"urn:a\"",
				"<xs:simpleType name=\"t\"><xs:restriction base=\"xs:int\"/></xs:simpleType><xs:complexType name=\"t\"/>")));
		// types of the XML Schema namespace itself may be defined again
		new SchemaReader(null).read(schema("targetNamespace=\"http://www.w3.org/2001/XMLSchema\"",
				"<xs:simpleType name=\"t\"><xs:restriction base=\"xs:int\"/></xs:simpleType><xs:simpleType name=\"t\"><xs:list itemType=\"xs:int\"/></xs:simpleType>"), null);
	}

	@Test
	public void componentsOnlyWhereTheSchemaAllowsThem() throws Exception {
		assertEquals("3 xs:simpleType doesn't allow sub xs:sequence",
				failure(schema("", "<xs:simpleType name=\"s\"><xs:sequence/></xs:simpleType>")));
		assertEquals("1 xs:simpleType doesn't allow coexistence of xs:list and xs:restriction",
				failure(schema("", "<xs:simpleType name=\"s\"><xs:restriction base=\"xs:int\"/><xs:list itemType=\"xs:int\"/></xs:simpleType>")));
		assertEquals("1 xs:complexType doesn't allow more than one xs:choice",
				failure(schema("", "<xs:complexType name=\"c\"><xs:sequence/><xs:choice/></xs:complexType>")));
		assertEquals("3 xs:all doesn't allow sub xs:sequence",
				failure(schema("", "<xs:group name=\"g\"><xs:all><xs:sequence/></xs:all></xs:group>")));
		assertEquals("1 xs:restriction doesn't allow more than one length",
				failure(schema("", "<xs:simpleType name=\"s\"><xs:restriction base=\"xs:string\"><xs:length value=\"1\"/><xs:length value=\"2\"/></xs:restriction></xs:simpleType>")));
		assertEquals("err:XPST0081 Prefix p is not bound", failure(schema("", "<xs:element name=\"e\" type=\"p:t\"/>")));
		assertEquals("err:FOAR0002 Need a NonNegativeInteger, but met -1", failure(schema("", "<xs:element name=\"e\" maxOccurs=\"-1\"/>")));
		assertEquals("1 Invalid value \"sometimes\" of use", failure(schema("", "<xs:attribute name=\"a\" use=\"sometimes\"/>")));
	}

	@Test
	public void includedSchemaSharesTheTargetNamespace() throws Exception {
		File dir = File.createTempFile("xsd", "");
		dir.delete();
		dir.mkdir();
		write(new File(dir, "same.xsd"), schema("targetNamespace=\"urn:a\"", "<xs:simpleType name=\"s\"><xs:restriction base=\"xs:int\"/></xs:simpleType>"));
		write(new File(dir, "chameleon.xsd"), schema("", "<xs:simpleType name=\"c\"><xs:restriction base=\"xs:int\"/></xs:simpleType>"));
		write(new File(dir, "other.xsd"), schema("targetNamespace=\"urn:b\"", ""));
		File main = new File(dir, "main.xsd");
		write(main, schema("targetNamespace=\"urn:a\"", "<xs:include schemaLocation=\"same.xsd\"/><xs:include schemaLocation=\"chameleon.xsd\"/>"));
		SchemaReader reader = new SchemaReader(null);
		ElementDecl2 schema = reader.read(main);
		assertTrue(reader.getSymbols().findType("{urn:a}s") instanceof XsdElement);
		assertTrue(reader.getSymbols().findType("{urn:a}c") instanceof XsdElement);
		ElementDecl2 chameleon = ((IncludeDecl) schema.children.get(1)).schema;
		assertSame(schema, chameleon.parent);
		assertTrue(chameleon.hasDefaultNamespace);
		// an import is a schema of its own namespace; a schema including itself is read once
		write(new File(dir, "self.xsd"), schema("targetNamespace=\"urn:b\"", "<xs:include schemaLocation=\"self.xsd\"/><xs:simpleType name=\"b\"><xs:restriction base=\"xs:int\"/></xs:simpleType>"));
		write(main, schema("targetNamespace=\"urn:a\"", "<xs:import namespace=\"urn:b\" schemaLocation=\"self.xsd\"/>"));
		reader = new SchemaReader(null);
		reader.read(main);
		assertTrue(reader.getSymbols().findType("{urn:b}b") instanceof XsdElement);
		write(main, schema("targetNamespace=\"urn:a\"", "<xs:include schemaLocation=\"other.xsd\"/>"));
		try {
			new SchemaReader(null).read(main);
			fail();
		} catch (XmlException e) {
			assertEquals("err:XQST0058", e.getSqlState());
		}
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	public void wildcardKeepsItsOccurrenceBounds() throws Exception {
		SchemaReader reader = new SchemaReader(null);
		reader.read(schema("targetNamespace=\"urn:a\"",
				"<xs:complexType name=\"c\"><xs:sequence><xs:any minOccurs=\"0\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType>"), null);
		ComplexContent sequence = (ComplexContent) ((ParticleNode) reader.getSymbols().findType("{urn:a}c")).choice;
		XsdParticle any = (XsdParticle) sequence.particles.get(0);
		assertEquals(0, any.minOccurs);
		assertEquals(-1, any.maxOccurs); // unbounded
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
