/*
 * Lets an object accept a visitor of type T and return a U.
 */
package com.elverel.tabadmin.webapp;

public interface IVisitable<T, U> {
    U accept(T visitor);
}
