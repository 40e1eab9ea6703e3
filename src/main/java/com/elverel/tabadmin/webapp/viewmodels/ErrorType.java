/*
 * Error payload with a numeric code as an attribute and a summary and detail as child elements.
 * Setters return this so calls can be chained.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "errorType")
public class ErrorType
{
   public ErrorType()
   {
   }

   @XmlElement
   public String getSummary()
   {
      return m_summary;
   }

   public ErrorType setSummary(String value)
   {
      m_summary = value;
      return this;
   }

   @XmlElement
   public String getDetail()
   {
      return m_detail;
   }

   public ErrorType setDetail(String value)
   {
      m_detail = value;
      return this;
   }

   @XmlAttribute
   public Integer getCode()
   {
      return m_code;
   }

   public ErrorType setCode(Integer value)
   {
      m_code = value;
      return this;
   }

   @Override
   public String toString()
   {
      // %d accepts the Integer, and a null code or text prints as "null". For example, code 5 with
      // summary "Bad input" and no detail gives "Code: 5, summary: Bad input, detail: null".
      return String.format("Code: %d, summary: %s, detail: %s",
              m_code, m_summary, m_detail);
   }

   private String m_summary;
   private String m_detail;
   private Integer m_code;
}
