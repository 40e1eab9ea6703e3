/*
 * Registers the ILicensingClientFactory bean by loading its implementation class by name at
 * runtime, so no compile-time reference to that class exists here. Spring supplies the
 * ApplicationContext through setApplicationContext, and the bean method then relies on it.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.domain.licensing.client.ILicensingClientFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LicensingClientFactoryConfig implements ApplicationContextAware {
  
  private ApplicationContext m_appContext;
  
  @Override
  public void setApplicationContext(ApplicationContext appContext)
      throws BeansException {
    m_appContext = appContext;
  }
  
  @Bean
  public ILicensingClientFactory licensingClientFactory() throws ClassNotFoundException {
    // Throws ClassNotFoundException, which fails bean creation, when the class is not on the
    // context's class loader.
    Class<?> implClass = m_appContext.getClassLoader()
      .loadClass("com.elverel.domain.licensing.LicensingClientFactory");
    AutowireCapableBeanFactory beanFactory = m_appContext.getAutowireCapableBeanFactory();
    Object bean = beanFactory.createBean(implClass);
    beanFactory.autowireBean(bean);
    // A loaded class that does not implement the interface fails here with ClassCastException.
    return ILicensingClientFactory.class.cast(bean);
  }

}
