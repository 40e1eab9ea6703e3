/*
 * Answers whether the controller supports a named capability, so clients can probe for features. A
 * known name gets an empty 204 reply, and an unknown one raises a not-found error.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(
  value = CapabilitiesController.BASE_HREF,
  produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class CapabilitiesController {

  public static final String BASE_HREF = ControllerResources.BASE_HREF + "/capabilities";

  // Entries must stay lower case, because the lookup lowercases the requested name before
  // matching.
  private static final Set<String> CAPABILITIES = ImmutableSet.of(
      "autojobtimeoutcapable",
      "validatebackuppathaccessjobcapable");

  private static final Logger LOGGER = LoggerFactory.getLogger(CapabilitiesController.class);

  /**
   * Check if the specified capability exists in the set of capabilities.
   *
   * @param capability the capability to check for
   */
  @RequestMapping(value = "{capability}", method = RequestMethod.GET)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void doesCapabilityExist(@PathVariable String capability) {
    // Matching ignores case: AutoJobTimeoutCapable becomes autojobtimeoutcapable and is found.
    if (CAPABILITIES.contains(capability.toLowerCase())) {
      LOGGER.debug("Controller contains capability {}.", capability);
    } else {
      // The name exactly as requested fills the localized error message.
      throw new ResourceNotFoundException("errors.resource_not_found.detail.capability", new Object[]{ capability });
    }
  }
}
