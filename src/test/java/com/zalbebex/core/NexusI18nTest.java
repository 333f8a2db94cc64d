/*
 * Checks that resolveLanguageFamily maps locale codes in either case to a family: fa_ir gives ar
 * and nb_no gives sv, while fr-fr and null fall back to en.
 */
package com.zalbebex.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NexusI18nTest {

	@Test
	void languageCodesResolveToTheirFamily() {
		assertEquals("ar", NexusI18n.resolveLanguageFamily("fa_ir"));
		assertEquals("pt", NexusI18n.resolveLanguageFamily("PT_BR"));
		assertEquals("sv", NexusI18n.resolveLanguageFamily("nb_no"));
		assertEquals("en", NexusI18n.resolveLanguageFamily("fr-fr"));
		assertEquals("en", NexusI18n.resolveLanguageFamily(null));
	}
}
