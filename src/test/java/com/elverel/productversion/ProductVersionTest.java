package com.elverel.productversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProductVersionTest {

    @Test
    void parsesReleaseFormsAndQualifier() {
        // Text after '-' is the qualifier; short keeps two parts and rstr joins them without the
        // dot, giving "20241".
        ProductVersion version = ProductVersion.parse("2024.1.3-beta2", "");
        assertEquals("2024.1.3", version.m_external);
        assertEquals("2024.1", version.m_short);
        assertEquals("20241", version.m_rstr);
        assertEquals("beta2", version.m_qualifier);
    }

    @Test
    void unversionedBuildKeepsReleaseCode() {
        // NEAR has no numeric parts, so every form stays "near" and the qualifier is empty.
        ProductVersion version = ProductVersion.parse(ProductVersion.NEAR, "");
        assertEquals("near", version.m_external);
        assertEquals("near", version.m_rstr);
        assertEquals("", version.m_qualifier);
        // tests run from classes, without a jar manifest
        assertEquals("near", ProductVersion.getBuildString());
    }
}
