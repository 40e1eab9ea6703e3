/*
 * Configures Spring MVC for the web app: how the response format is chosen, whether the web client
 * routes exist, cache headers for static files, an extra image converter, the async timeout and
 * multipart uploads. The web client feature flag read in addViewControllers decides whether the UI
 * paths answer 404. Spring ranks view controller mappings ahead of resource handlers, so those 404
 * routes take precedence over the static handlers for the same paths. The multipart filter finds
 * its resolver by the bean name multipartResolver, so that name and the resolver's bean method
 * must keep matching.
 */
package com.elverel.tabadmin.webapp;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.ICurrentServiceInstanceProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.BufferedImageHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.multipart.support.MultipartFilter;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web MVC configuration: content negotiation, static resources, message converters,
 * async support and multipart handling.
 */
@Component
@Configuration
public class WebConfig implements WebMvcConfigurer {

  private static Logger s_logger = LoggerFactory.getLogger(WebConfig.class);

  /**
   * Source of the web client feature flag, read when view controllers are registered.
   */
  private final IConfiguration m_configuration;

  @Autowired
  public WebConfig(IConfiguration configuration) {
    m_configuration = configuration;
  }

  @Override
  public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {

    // A format query parameter such as ?format=xml selects the type, and the Accept header is
    // still honoured. The value "file" also yields JSON, and a request that names no type gets
    // JSON.
    configurer
      .favorParameter(true)
      .ignoreAcceptHeader(false)
      .mediaType("json", MediaType.APPLICATION_JSON)
      .mediaType("xml", MediaType.APPLICATION_XML)
      .mediaType("file", MediaType.APPLICATION_JSON)
      .defaultContentType(MediaType.APPLICATION_JSON);
  }

  @Override
  public void addViewControllers(ViewControllerRegistry registry) {

    boolean featureWebclientEnabled = false;

    // Read the config file and see if the webclient is enabled.
    try {
      // If reading the flag fails, it stays false: the UI is turned off and startup continues.
      final String featureFlagString = m_configuration
        .getProperty("features.ControllerWebClient");
      // parseBoolean returns true only for "true" in any letter case; a missing or different value
      // disables the UI.
      featureWebclientEnabled = Boolean.parseBoolean(featureFlagString);
    } catch (Exception ex) {
      s_logger.error("Could not read the feature flag for TSM WebUI.", ex);
    }

    s_logger.debug(
      "TSM WebUI is {}", (featureWebclientEnabled)
        ? "enabled"
        : "disabled"
    );

    if (!featureWebclientEnabled) {
      registry.addStatusController("/", HttpStatus.NOT_FOUND);
      registry.addStatusController("/login", HttpStatus.NOT_FOUND);
      registry.addStatusController("/html/**", HttpStatus.NOT_FOUND);
      registry.addStatusController("/js/**", HttpStatus.NOT_FOUND);
      registry.addStatusController("/assets/**", HttpStatus.NOT_FOUND);
      registry.addStatusController("/compiled-loc/**", HttpStatus.NOT_FOUND);
    }
  }

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    s_logger.debug("Setting cache-control for static assets");

    // HTML is never stored, so each page load gets the current file; the other assets may be
    // cached but must be revalidated.
    registry
      .addResourceHandler("/html/**")
        .addResourceLocations("classpath:/public/html/")
          .setCacheControl(CacheControl.noStore());
    registry
      .addResourceHandler("/js/**")
        .addResourceLocations("classpath:/public/js/")
          .setCacheControl(CacheControl.noCache());
    registry
      .addResourceHandler("/assets/**")
        .addResourceLocations("classpath:/public/assets/")
          .setCacheControl(CacheControl.noCache());
    registry
      .addResourceHandler("/compiled-loc/**")
        .addResourceLocations("classpath:/public/compiled-loc/")
          .setCacheControl(CacheControl.noCache());
    registry
      .addResourceHandler("/css/**")
        .addResourceLocations("classpath:/public/css/")
          .setCacheControl(CacheControl.noCache());

  }

  @Override
  public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
    // adds ability to retrieve a BufferedImage from a byte[] data
    BufferedImageHttpMessageConverter imageConverter = new BufferedImageHttpMessageConverter();
    // Appended after the existing converters, so those keep priority for the types they already
    // handle.
    converters.add(imageConverter);
  }

  @Override
  public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
    // Async requests time out after one hour (3,600,000 ms) unless the handler sets its own
    // timeout.
    configurer.setDefaultTimeout(Duration.ofHours(1).toMillis());
  }
  
  @Bean
  public FilterRegistrationBean<?> openEntityManagerFilterRegistrationBean() {
    
    MultipartFilter multipartFilter = new MultipartFilter();
    
    FilterRegistrationBean<?> filterRegistrationBean =
    new FilterRegistrationBean<MultipartFilter>(multipartFilter, new ServletRegistrationBean[0]);
     // Must equal the name of the multipartResolver bean defined below, because the filter looks
     // the resolver up by this name.
     filterRegistrationBean.addInitParameter("multipartResolverBeanName", "multipartResolver");
    return filterRegistrationBean;
  }
  
  @Bean
  public MultipartResolver multipartResolver(
    ICurrentServiceInstanceProvider serviceInstanceProvider) {
    CommonsMultipartResolver commonsMultipartResolver = new CommonsMultipartResolver();

    // Set the file upload size limit to unlimited.
    commonsMultipartResolver.setMaxUploadSize(-1);

    // Set the temp directories to use for upload
    s_logger.debug("Getting current service environment");
    // Uploaded parts are spooled to the current service instance's temp directory.
    Path tempDir = serviceInstanceProvider
      .getCurrentServiceEnvironment()
        .getTempDir();
    s_logger.debug("Setting temp directory as upload temp directory: {}", tempDir);
    
    try {
      // Wrapping the IOException makes an unusable directory fail bean creation, and therefore
      // startup.
      commonsMultipartResolver.setUploadTempDir(new FileSystemResource(tempDir.toFile()));
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    
    return commonsMultipartResolver;
  }
}
