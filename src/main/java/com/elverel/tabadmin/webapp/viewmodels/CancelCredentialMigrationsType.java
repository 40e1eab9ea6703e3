/*
 * Reports the outcome of cancelling credential migrations for one source site namespace. It holds
 * a success flag plus an optional error code, exception text and friendly message; its setters
 * return void.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "cancelCredentialMigrationsRequestType")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
 public class CancelCredentialMigrationsType {

   @XmlAttribute
   public String getSourceSiteUrlNamespace() {
    return m_sourceSiteUrlNamespace;
  }

  public void setSourceSiteUrlNamespace(String sourceSiteUrlNamespace) {
    m_sourceSiteUrlNamespace = sourceSiteUrlNamespace;
  }

  /**
   * A primitive boolean defaults to false, so the result reads as unsuccessful until it is set to
   * true.
   */
  @XmlAttribute
  public boolean getCancellationSuccessful() {
    return m_cancellationSuccessful;
  }

  public void setCancellationSuccessful(boolean cancellationSuccessful) {
    m_cancellationSuccessful = cancellationSuccessful;
  }

   /**
    * The error code is an Integer, so null means no code, and the value is then left out of both
    * JSON and XML.
    */
   @XmlAttribute
   public Integer getErrorCode()
   {
     return m_errorCode;
   }

   public void setErrorCode(Integer errorCode)
   {
     m_errorCode = errorCode;
   }

   @XmlAttribute
   public String getException() {
     return m_exception;
   }

   public void setException(String exception) {
     m_exception = exception;
   }

   @XmlAttribute
   public String getFriendlyErrorMessage() {
     return m_friendlyErrorMessage;
   }

   public void setFriendlyErrorMessage(String friendlyErrorMessage) {
     m_friendlyErrorMessage = friendlyErrorMessage;
   }

  private String m_sourceSiteUrlNamespace;
  private boolean m_cancellationSuccessful;
  private Integer m_errorCode;
  private String m_exception;
  private String m_friendlyErrorMessage;
}
