// Stand-in for the vallalor certificates library's ICertManagerDelegate (not served by any registry).
package com.vallalor.certificates;

/**
 * Marks a component that generates and manages certificates on a certificate manager's behalf.
 */
public interface ICertManagerDelegate {
}
