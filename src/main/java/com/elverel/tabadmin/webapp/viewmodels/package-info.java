/**
 * Places this package's XML types in one namespace with namespace-qualified elements.
 */
@XmlSchema(namespace = "http://tabadmin.vallalor.com/api", elementFormDefault = XmlNsForm.QUALIFIED)
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
