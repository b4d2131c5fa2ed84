package com.dorlafen.xml;

import static org.junit.Assert.*;

import com.dorlafen.global.ObjectArrayList;
import org.junit.Test;

public class NamespaceSupportTest {

    @Test
    public void innerBindingsEndWithTheirContext() {
        NamespaceSupport ns = new NamespaceSupport();
        ns.pushContext();
        ns.declarePrefix("a", "urn:outer");
        ns.declarePrefix("", "urn:default");
        ns.pushContext();
        ns.declarePrefix("a", "urn:inner");
        ns.declarePrefix("", "urn:default2");
        String[] parts = ns.processName("a:x", new String[3], false);
        assertEquals("urn:inner", parts[0]);
        assertEquals("x", parts[1]);
        assertEquals("urn:default2", ns.processName("y", new String[3], false)[0]);
        assertEquals("", ns.processName("y", new String[3], true)[0]);
        assertEquals(2, ns.getDeclaredPrefixCount());
        ns.popContext();
        assertEquals("urn:outer", ns.getUri("a"));
        assertEquals("urn:default", ns.getDefaultUri());
        assertNull(ns.processName("b:x", new String[3], false));
        assertEquals("http://www.w3.org/XML/1998/namespace", ns.getUri("xml"));
    }

    @Test
    public void aModuleImportedAgainAfterItLoadedIsNoCycle() throws Exception {
        ObjectArrayList at = new ObjectArrayList();
        at.add("http://example.org/lib.xq");
        StaticContext main = new StaticContext(null);
        main.importModule("lib", "urn:lib", at);
        // a library module's context (same root) imports the same module: a diamond, not a cycle
        new StaticContext(main).importModule("lib", "urn:lib", at);
        assertEquals("urn:lib", main.findNamespaceByPrefix("lib").localName);
    }
}
